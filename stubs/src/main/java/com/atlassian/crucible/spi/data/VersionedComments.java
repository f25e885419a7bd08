// Stand-in for the host's VersionedComments.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "versionedComments")
public class VersionedComments
{
    public List<VersionedLineCommentData> comments = new ArrayList<VersionedLineCommentData>();

    public VersionedComments()
    {
    }

    public VersionedComments(List<VersionedLineCommentData> comments)
    {
        this.comments = comments;
    }
}

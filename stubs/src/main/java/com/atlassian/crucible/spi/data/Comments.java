// Stand-in for the host's Comments.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "comments")
public class Comments
{
    public List<GeneralCommentData> generalCommentData = new ArrayList<GeneralCommentData>();
    public List<VersionedLineCommentData> versionedLineCommentData = new ArrayList<VersionedLineCommentData>();

    public Comments()
    {
    }

    public Comments(List<GeneralCommentData> generalComments, List<VersionedLineCommentData> versionedComments)
    {
        this.generalCommentData = generalComments;
        this.versionedLineCommentData = versionedComments;
    }
}

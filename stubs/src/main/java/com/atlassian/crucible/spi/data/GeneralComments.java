// Stand-in for the host's GeneralComments.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generalComments")
public class GeneralComments
{
    public List<GeneralCommentData> comments = new ArrayList<GeneralCommentData>();

    public GeneralComments()
    {
    }

    public GeneralComments(List<GeneralCommentData> comments)
    {
        this.comments = comments;
    }
}

// Stand-in for the host's GeneralCommentData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generalCommentData")
public class GeneralCommentData extends CommentDataImpl
{
    public GeneralCommentData()
    {
    }
}

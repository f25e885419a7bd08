// Stand-in for the host's VersionedLineCommentData.
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "versionedLineCommentData")
public class VersionedLineCommentData extends CommentDataImpl
{
    private PermId<ReviewItemData> reviewItemId;
    private String fromLineRange;
    private String toLineRange;

    public VersionedLineCommentData()
    {
    }

    public PermId<ReviewItemData> getReviewItemId()
    {
        return reviewItemId;
    }

    public void setReviewItemId(PermId<ReviewItemData> reviewItemId)
    {
        this.reviewItemId = reviewItemId;
    }

    public String getFromLineRange()
    {
        return fromLineRange;
    }

    public void setFromLineRange(String fromLineRange)
    {
        this.fromLineRange = fromLineRange;
    }

    public String getToLineRange()
    {
        return toLineRange;
    }

    public void setToLineRange(String toLineRange)
    {
        this.toLineRange = toLineRange;
    }
}

// Stand-in for the host's FisheyeReviewItemData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reviewItem")
public class FisheyeReviewItemData extends ReviewItemData
{
    public FisheyeReviewItemData()
    {
    }

    public FisheyeReviewItemData(ReviewItemData that)
    {
        super(that);
    }
}

/*
 * Gives review item data an XML root element named reviewItem so it can be a REST body; the second
 * constructor copies existing item data through the superclass.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import com.atlassian.crucible.spi.data.FisheyeReviewItemData;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST form of an uploaded review item.
 */
@XmlRootElement(name = "reviewItem")
public class RestFisheyeReviewItemData extends FisheyeReviewItemData
{
    public RestFisheyeReviewItemData()
    {
    }

    public RestFisheyeReviewItemData(FisheyeReviewItemData item)
    {
        super(item);
    }
}

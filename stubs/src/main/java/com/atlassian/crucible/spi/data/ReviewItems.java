// Stand-in for the host's ReviewItems.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reviewItems")
public class ReviewItems
{
    public List<ReviewItemData> reviewItem = new ArrayList<ReviewItemData>();

    public ReviewItems()
    {
    }

    public ReviewItems(List<ReviewItemData> reviewItem)
    {
        this.reviewItem = reviewItem;
    }
}

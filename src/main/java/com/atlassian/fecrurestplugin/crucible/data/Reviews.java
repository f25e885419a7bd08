/*
 * XML root named reviews around a list of review data. The no-argument constructor starts with an
 * empty list; the other keeps the given list itself, null included.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import com.atlassian.crucible.spi.data.ReviewData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reviews")
public class Reviews
{
    public List<ReviewData> reviewData = new ArrayList<ReviewData>();

    public Reviews()
    {
    }

    public Reviews(List<ReviewData> reviewData)
    {
        this.reviewData = reviewData;
    }
}

// Stand-in for the host's Reviewers.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Reviewers
{
    public List<ReviewerData> reviewer = new ArrayList<ReviewerData>();

    public Reviewers()
    {
    }

    public Reviewers(List<ReviewerData> reviewer)
    {
        this.reviewer = reviewer;
    }
}

// Stand-in for the host's CustomFilterData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CustomFilterData
{
    public String title;
    /** state names separated by commas */
    public String states;
    public String author;
    public String moderator;
    public String creator;
    public String reviewer;
    public boolean orRoles;
    public Boolean complete;
    public Boolean allReviewersComplete;
    public String project;
    /** milliseconds since the epoch; 0 for no bound */
    public long fromDate;
    public long toDate;

    public CustomFilterData()
    {
    }

    public CustomFilterData(String title, String states, String author, String moderator, String creator,
                            String reviewer, boolean orRoles, Boolean complete, Boolean allReviewersComplete,
                            String project, long fromDate, long toDate)
    {
        this.title = title;
        this.states = states;
        this.author = author;
        this.moderator = moderator;
        this.creator = creator;
        this.reviewer = reviewer;
        this.orRoles = orRoles;
        this.complete = complete;
        this.allReviewersComplete = allReviewersComplete;
        this.project = project;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
}

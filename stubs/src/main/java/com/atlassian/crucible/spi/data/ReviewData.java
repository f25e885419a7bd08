// Stand-in for the host's ReviewData.
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReviewData
{
    public enum State
    {
        Draft, Approval, Review, Summarize, Closed, Dead
    }

    private String projectKey;
    private String name;
    private String description;
    private UserData author;
    private UserData moderator;
    private UserData creator;
    private PermId<ReviewData> permaId;
    private String summary;
    private State state;
    /** REVIEW, or SNIPPET for a snippet review */
    private String type;
    private boolean allowReviewersToJoin;
    private int metricsVersion;
    private Date createDate;
    private Date dueDate;
    private Date closeDate;

    public ReviewData()
    {
    }

    /** Copies every field of the given review. */
    public ReviewData(ReviewData from)
    {
        projectKey = from.projectKey;
        name = from.name;
        description = from.description;
        author = from.author;
        moderator = from.moderator;
        creator = from.creator;
        permaId = from.permaId;
        summary = from.summary;
        state = from.state;
        type = from.type;
        allowReviewersToJoin = from.allowReviewersToJoin;
        metricsVersion = from.metricsVersion;
        createDate = from.createDate;
        dueDate = from.dueDate;
        closeDate = from.closeDate;
    }

    public String getProjectKey()
    {
        return projectKey;
    }

    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public UserData getAuthor()
    {
        return author;
    }

    public void setAuthor(UserData author)
    {
        this.author = author;
    }

    public UserData getModerator()
    {
        return moderator;
    }

    public void setModerator(UserData moderator)
    {
        this.moderator = moderator;
    }

    public UserData getCreator()
    {
        return creator;
    }

    public void setCreator(UserData creator)
    {
        this.creator = creator;
    }

    public PermId<ReviewData> getPermaId()
    {
        return permaId;
    }

    public void setPermaId(PermId<ReviewData> permaId)
    {
        this.permaId = permaId;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean isAllowReviewersToJoin()
    {
        return allowReviewersToJoin;
    }

    public void setAllowReviewersToJoin(boolean allowReviewersToJoin)
    {
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    public int getMetricsVersion()
    {
        return metricsVersion;
    }

    public void setMetricsVersion(int metricsVersion)
    {
        this.metricsVersion = metricsVersion;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    public Date getDueDate()
    {
        return dueDate;
    }

    public void setDueDate(Date dueDate)
    {
        this.dueDate = dueDate;
    }

    public Date getCloseDate()
    {
        return closeDate;
    }

    public void setCloseDate(Date closeDate)
    {
        this.closeDate = closeDate;
    }
}

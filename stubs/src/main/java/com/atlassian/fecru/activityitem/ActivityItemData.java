// Stand-in for the host's ActivityItemData.
package com.atlassian.fecru.activityitem;

import com.atlassian.crucible.spi.data.UserData;

import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class ActivityItemData
{
    public long id;
    public ActivityItemDataService.Type type;
    public String reviewPermId;
    public UserData user;
    /** ISO-8601 with offset */
    public String created;
    public String text;
    private ZonedDateTime createdAt;

    public ActivityItemData()
    {
    }

    public ActivityItemData(long id, ActivityItemDataService.Type type, String reviewPermId, UserData user,
                            ZonedDateTime createdAt, String text)
    {
        this.id = id;
        this.type = type;
        this.reviewPermId = reviewPermId;
        this.user = user;
        this.createdAt = createdAt;
        this.created = createdAt.toOffsetDateTime().toString();
        this.text = text;
    }

    @XmlTransient
    @JsonIgnore
    public ZonedDateTime getCreatedAt()
    {
        return createdAt;
    }
}

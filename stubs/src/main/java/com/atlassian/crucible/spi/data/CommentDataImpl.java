// Stand-in for the host's CommentDataImpl.
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class CommentDataImpl implements CommentData
{
    private PermId<CommentData> permaId;
    private String message;
    private String messageAsHtml;
    private boolean draft;
    private boolean defectRaised;
    private UserData user;
    private Date createDate;
    private String readStatus;
    private List<CommentDataImpl> replies = new ArrayList<CommentDataImpl>();

    public CommentDataImpl()
    {
    }

    public PermId<CommentData> getPermaId()
    {
        return permaId;
    }

    public void setPermaId(PermId<CommentData> permaId)
    {
        this.permaId = permaId;
    }

    @XmlTransient
    public String getPermaIdAsString()
    {
        return permaId == null ? null : permaId.getId();
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessageAsHtml()
    {
        return messageAsHtml;
    }

    public void setMessageAsHtml(String messageAsHtml)
    {
        this.messageAsHtml = messageAsHtml;
    }

    public boolean isDraft()
    {
        return draft;
    }

    public void setDraft(boolean draft)
    {
        this.draft = draft;
    }

    public boolean isDefectRaised()
    {
        return defectRaised;
    }

    public void setDefectRaised(boolean defectRaised)
    {
        this.defectRaised = defectRaised;
    }

    public UserData getUser()
    {
        return user;
    }

    public void setUser(UserData user)
    {
        this.user = user;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    /** READ, UNREAD or LEAVE_UNREAD, for the caller */
    public String getReadStatus()
    {
        return readStatus;
    }

    public void setReadStatus(String readStatus)
    {
        this.readStatus = readStatus;
    }

    public List<CommentDataImpl> getReplies()
    {
        return replies;
    }

    public void setReplies(List<CommentDataImpl> replies)
    {
        this.replies = replies;
    }
}

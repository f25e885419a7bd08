// Stand-in for the host's UserData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserData
{
    private String userName;
    private String displayName;
    private String url;
    private String avatarUrl;

    public UserData()
    {
    }

    public UserData(String userName, String displayName, String url, String avatarUrl)
    {
        this.userName = userName;
        this.displayName = displayName;
        this.url = url;
        this.avatarUrl = avatarUrl;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl)
    {
        this.avatarUrl = avatarUrl;
    }
}

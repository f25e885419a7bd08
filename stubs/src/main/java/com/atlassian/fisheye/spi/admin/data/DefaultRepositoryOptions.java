// Stand-in for the host's DefaultRepositoryOptions.
package com.atlassian.fisheye.spi.admin.data;

/** The server-wide access settings that repositories using the defaults follow. */
public class DefaultRepositoryOptions
{
    private boolean allowAnon;
    private boolean allowLoggedUsers = true;

    public boolean isAllowAnon()
    {
        return allowAnon;
    }

    public void setAllowAnon(boolean allowAnon)
    {
        this.allowAnon = allowAnon;
    }

    public boolean isAllowLoggedUsers()
    {
        return allowLoggedUsers;
    }

    public void setAllowLoggedUsers(boolean allowLoggedUsers)
    {
        this.allowLoggedUsers = allowLoggedUsers;
    }
}

// Stand-in for the host's RepositoryOptions.
package com.atlassian.fisheye.spi.admin.data;

import java.util.Set;
import java.util.TreeSet;

/** One repository's access and update settings. */
public class RepositoryOptions
{
    private boolean usingDefaultsPermissions = true;
    private boolean allowAnon;
    private boolean allowLoggedUsers = true;
    private final Set<String> requiredGroups = new TreeSet<String>();
    private UpdateOptions updateOptions;

    public boolean isUsingDefaultsPermissions()
    {
        return usingDefaultsPermissions;
    }

    public void setUsingDefaultsPermissions(boolean usingDefaultsPermissions)
    {
        this.usingDefaultsPermissions = usingDefaultsPermissions;
    }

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

    public Set<String> getRequiredGroups()
    {
        return requiredGroups;
    }

    /** null: the server's default update options apply. */
    public UpdateOptions getUpdateOptions()
    {
        return updateOptions;
    }

    public void setUpdateOptions(UpdateOptions updateOptions)
    {
        this.updateOptions = updateOptions;
    }
}

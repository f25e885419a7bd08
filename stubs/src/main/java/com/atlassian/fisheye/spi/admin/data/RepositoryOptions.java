// Stand-in for the host's RepositoryOptions.
package com.atlassian.fisheye.spi.admin.data;

import java.util.Set;
import java.util.TreeSet;

/** One repository's access and update settings. */
public class RepositoryOptions extends DefaultRepositoryOptions
{
    private boolean usingDefaultsPermissions = true;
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

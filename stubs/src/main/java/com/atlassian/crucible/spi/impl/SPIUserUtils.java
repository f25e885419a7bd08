// Stand-in for the host's SPIUserUtils.
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionService;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import standin.Caller;
import standin.Users;

public class SPIUserUtils
{
    private final RepositoryManager repositoryManager;
    private final RepositoryAdminService repositoryAdminService;
    private final RepositoryPermissionService repositoryPermissionService;
    private final UserManager userManager;
    private final Users users;

    public SPIUserUtils(RepositoryManager repositoryManager, RepositoryAdminService repositoryAdminService,
                        RepositoryPermissionService repositoryPermissionService, UserManager userManager, Users users)
    {
        this.repositoryManager = repositoryManager;
        this.repositoryAdminService = repositoryAdminService;
        this.repositoryPermissionService = repositoryPermissionService;
        this.userManager = userManager;
        this.users = users;
    }

    /** Fails when the signed-in user (or an anonymous caller) may not read the repository. */
    public void requireUserHasPermissionToAccess(String repository)
    {
        if (!canAccess(repository))
        {
            throw new NotPermittedException("You may not access repository " + repository);
        }
    }

    /**
     * Stand-in's own: true for an administrator, for a caller the repository's access settings
     * (or the defaults it follows) let in, for a holder of READ on it (itself or through a group),
     * and for a repository that does not exist (its absence is reported elsewhere).
     */
    public boolean canAccess(String repository)
    {
        RepositoryHandle handle = repositoryManager.getRepository(repository);
        String user = Caller.get();
        if (handle == null || Caller.isActingAsAdmin() || (user != null && userManager.isAdmin(user)))
        {
            return true;
        }
        RepositoryOptions options = handle.getOptions();
        DefaultRepositoryOptions defaults = repositoryAdminService.getDefaultOptions();
        boolean useDefaults = options.isUsingDefaultsPermissions();
        if (user == null)
        {
            return useDefaults ? defaults.isAllowAnon() : options.isAllowAnon();
        }
        if (useDefaults ? defaults.isAllowLoggedUsers() : options.isAllowLoggedUsers())
        {
            boolean inRequiredGroup;
            synchronized (options)
            {
                inRequiredGroup = options.getRequiredGroups().isEmpty();
                for (String group : options.getRequiredGroups())
                {
                    inRequiredGroup |= users.groupsOf(user).contains(group);
                }
            }
            if (inRequiredGroup)
            {
                return true;
            }
        }
        if (repositoryPermissionService.getUserPermissions(repository, user).contains(RepositoryPermissionType.READ))
        {
            return true;
        }
        for (String group : users.groupsOf(user))
        {
            if (repositoryPermissionService.getGroupPermissions(repository, group).contains(RepositoryPermissionType.READ))
            {
                return true;
            }
        }
        return false;
    }
}

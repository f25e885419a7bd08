// Stand-in for the host's CurrentUserPermissionManager.
package com.atlassian.fisheye.user.permissions;

import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.page.PagedResourceIterable;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionSearchCriteria;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionService;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionType;
import com.evbevex.fisheye.user.GroupMembershipManager;
import com.evbevex.fisheye.user.UserManager;
import standin.Caller;

/** Answers for the signed-in user (standin.Caller). */
public class CurrentUserPermissionManager
{
    private final RepositoryPermissionService repositoryPermissionService;
    private final UserManager userManager;
    private final GroupMembershipManager groupMembershipManager;

    public CurrentUserPermissionManager(RepositoryPermissionService repositoryPermissionService, UserManager userManager,
                                        GroupMembershipManager groupMembershipManager)
    {
        this.repositoryPermissionService = repositoryPermissionService;
        this.userManager = userManager;
        this.groupMembershipManager = groupMembershipManager;
    }

    /** An administrator, or a holder of the repository's ADMIN permission (itself or through a group), passes. */
    public void ensureIsAdminForRepository(String repository)
    {
        String user = Caller.get();
        if (Caller.isActingAsAdmin())
        {
            return;
        }
        if (user == null)
        {
            throw new NotPermittedException("You must be signed in to administer repository " + repository);
        }
        if (userManager.isAdmin(user)
                || repositoryPermissionService.getUserPermissions(repository, user).contains(RepositoryPermissionType.ADMIN))
        {
            return;
        }
        Iterable<String> groups = new PagedResourceIterable<String>(page -> repositoryPermissionService.searchGroups(
                RepositoryPermissionSearchCriteria.create(repository).anyPermissionType(), page));
        for (String group : groups)
        {
            if (repositoryPermissionService.getGroupPermissions(repository, group).contains(RepositoryPermissionType.ADMIN)
                    && groupMembershipManager.isUserInGroup(GroupName.create(group), user))
            {
                return;
            }
        }
        throw new NotPermittedException("You must be an administrator of repository " + repository);
    }
}

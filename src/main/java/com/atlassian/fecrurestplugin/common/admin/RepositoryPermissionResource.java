/*
 * Exposes a JSON REST API for administering one repository's permissions, held separately for
 * users and for groups. Each principal kind gets five endpoints: list the principals that have
 * permissions, read one principal's permissions, add permissions, remove permissions, and list the
 * principals that have none. Every endpoint first passes the repository name to the current-user
 * permission manager's admin check and only then calls the permission service or the user manager.
 * The listing endpoints fetch one page of names and then look up the permissions for just those
 * names in a single call. The "available" endpoints load the full matching sets and subtract them
 * in memory.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.page.PagedResourceIterable;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.fecrurestplugin.common.data.RepositoryPermissionRestData;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionSearchCriteria;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionService;
import com.atlassian.fisheye.spi.admin.services.RepositoryPermissionType;
import com.atlassian.fisheye.user.permissions.CurrentUserPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.user.GroupSearchCriteria;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.UserSearchCriteria;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class allows anonymous access, so the only per-request check shown here is each method's own
 * ensureIsAdminForRepository call, and any new endpoint needs the same first line.
 */
@Scanned
@Path("/rest-service-fecru/admin/repository-permissions/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Singleton
@AnonymousAllowed
public class RepositoryPermissionResource {

    /**
     * Assigned once in the constructor and never changed, so one singleton instance can serve
     * concurrent requests without holding any per-request state.
     */
    private RepositoryPermissionService repositoryPermissionService;
    private UserManager userManager;
    private CurrentUserPermissionManager currentUserPermissionManager;

    /**
     * The three collaborators are imported from the host application as components, and Spring
     * supplies them through this constructor.
     */
    @Autowired
    public RepositoryPermissionResource(@ComponentImport RepositoryPermissionService repositoryPermissionService,
                                        @ComponentImport UserManager userManager,
                                        @ComponentImport CurrentUserPermissionManager currentUserPermissionManager) {
        this.repositoryPermissionService = repositoryPermissionService;
        this.userManager = userManager;
        this.currentUserPermissionManager = currentUserPermissionManager;
    }

    @GET
    @Path("{repository}/users")
    public Response listUserPermissions(@PathParam("repository") final String repositoryName,
                                        @QueryParam("name") final String namePart,
                                        @Context final PageRequest pageRequest) {
        // The admin check runs before any service call, so no permission data is read ahead of it.
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);

        // Asks only for names matching the optional name fragment that hold at least one
        // permission type on this repository, and returns just the page the request selects.
        final Page<String> userNamesPage = repositoryPermissionService
                .searchUsers(RepositoryPermissionSearchCriteria.create(repositoryName)
                        .namePart(namePart)
                        .anyPermissionType(), pageRequest);
        // Makes one batched lookup covering only the names on this page rather than one call per
        // user; the returned multimap is keyed by user name.
        final SetMultimap<String, RepositoryPermissionType> permissionsByUserName = repositoryPermissionService.getUsersPermissions(repositoryName, userNamesPage.getValues());

        // The transform keeps the page's paging details and maps each name to its permissions; a
        // Guava SetMultimap returns an empty set, never null, for a name it lacks.
        final Page<RepositoryPermissionRestData> usersWithRepositoryPermissionPage = userNamesPage.transform(userName ->
                RepositoryPermissionRestData.create(userName, permissionsByUserName.get(userName)));

        return Response.ok(PageData.create(usersWithRepositoryPermissionPage)).build();
    }

    @GET
    @Path("{repository}/users/{username}")
    public Response getUserPermissions(@PathParam("repository") final String repositoryName,
                                       @PathParam("username") final String userName) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);

        // The set is returned unchanged as the response body, so a user without permissions yields
        // an empty JSON array rather than an error.
        final Set<RepositoryPermissionType> permissions = repositoryPermissionService.getUserPermissions(repositoryName, userName);
        return Response.ok(permissions).build();
    }

    @PUT
    @Path("{repository}/users/{username}")
    public Response addUserPermissions(@PathParam("repository") final String repositoryName,
                                       @PathParam("username") final String userName,
                                       final Set<RepositoryPermissionType> permissions) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);
        // Starts false so that an empty permission set in the body leaves it unchanged and the
        // request ends in 304.
        boolean isAdded = false;
        for (RepositoryPermissionType permission : permissions) {
            // The non-short-circuit |= still calls the service for each later permission after one
            // has already succeeded. For {READ, WRITE} where the user already has READ, the first
            // call gives false, the second gives true, and the result is 204.
            isAdded |= repositoryPermissionService.addUserPermission(repositoryName, permission, userName);
        }

        // 204 means at least one grant changed something; 304 means none did, for example when
        // every requested permission was already present.
        return isAdded ? Response.status(Response.Status.NO_CONTENT).build() : Response.status(Response.Status.NOT_MODIFIED).build();
    }

    @DELETE
    @Path("{repository}/users/{username}")
    public Response removeUserPermissions(@PathParam("repository") final String repositoryName,
                                          @PathParam("username") final String userName,
                                          final Set<RepositoryPermissionType> permissions) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);
        // Mirrors the add logic: each requested permission is removed, and the flag turns true if
        // any removal reported a change.
        boolean isRemoved = false;
        for (RepositoryPermissionType permission : permissions) {
            isRemoved |= repositoryPermissionService.deleteUserPermission(repositoryName, permission, userName);
        }

        // An empty body, or permissions the user never had, leads to 304.
        return isRemoved ? Response.status(Response.Status.NO_CONTENT).build() : Response.status(Response.Status.NOT_MODIFIED).build();
    }

    @GET
    @Path("{repository}/available-users")
    public Response listAvailableUsers(@PathParam("repository") final String repositoryName,
                                       @QueryParam("name") final String namePart,
                                       @Context final PageRequest pageRequest) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);
        // The filtering and paging happen in pageOfAvailableUsers, and this method wraps the
        // result for the response.
        return Response.ok(PageData.create(pageOfAvailableUsers(repositoryName, namePart, pageRequest))).build();
    }

    /**
     * generate a page of user-names who do not have permission to repository
     */
    protected Page<String> pageOfAvailableUsers(final String repositoryName, final String namePart, final PageRequest pageRequest) {
        // Wraps the user search, a function from page request to page, as a single iterable over
        // every user matching the name fragment, mapped down to user names.
        final PagedResourceIterable<String> allUsersIterable = new PagedResourceIterable<>(
                iterablePageRequest -> userManager.searchUsers(UserSearchCriteria.create().namePart(namePart), iterablePageRequest)
                        .transform(user -> user.getUsername()));
        // Uses the same name fragment as the user search, so both sides are compared over the same
        // subset of names.
        final PagedResourceIterable<String> allUserWithPermissionsIterable = new PagedResourceIterable<>(
                iterablePageRequest -> repositoryPermissionService.searchUsers(RepositoryPermissionSearchCriteria.create(repositoryName)
                        .namePart(namePart)
                        .anyPermissionType(), iterablePageRequest));
        // Reads every permitted name into a HashSet so the filter below can test membership in
        // constant time.
        final Set<String> allUsersWithPermissions = Sets.newHashSet(allUserWithPermissionsIterable);
        // Walks every matching user and keeps those absent from the permitted set; for users [a,
        // b, c] with b permitted this gives [a, c]. The whole list is built before paging, so the
        // cost grows with the number of users, not with the page size.
        final Iterable<String> allUsersIterableFilteredByUsersWithPermissions = StreamSupport.stream(allUsersIterable.spliterator(), false)
                .filter(username -> !allUsersWithPermissions.contains(username))
                .collect(Collectors.toList());

        // Cuts the requested page out of the fully filtered list, so paging applies only after
        // filtering.
        return Page.Builder.buildFromAllDataIterable(allUsersIterableFilteredByUsersWithPermissions, pageRequest);
    }

    @GET
    @Path("{repository}/groups")
    public Response listGroupsPermissions(@PathParam("repository") final String repositoryName,
                                          @QueryParam("name") final String namePart,
                                          @Context final PageRequest pageRequest) {
        // Same order as the user listing: the admin check first, then one page of group names,
        // then a batched permission lookup.
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);

        final Page<String> groupNamesPage = repositoryPermissionService
                .searchGroups(RepositoryPermissionSearchCriteria.create(repositoryName)
                        .namePart(namePart)
                        .anyPermissionType(), pageRequest);
        // A single lookup covering only the group names on this page, keyed by group name.
        final SetMultimap<String, RepositoryPermissionType> permissionsByGroupName = repositoryPermissionService.getGroupsPermissions(repositoryName, groupNamesPage.getValues());

        // A group that is missing from the multimap gets an empty set, so every name on the page
        // produces an entry.
        final Page<RepositoryPermissionRestData> groupsWithRepositoryPermissionPage = groupNamesPage.transform(groupName ->
                RepositoryPermissionRestData.create(groupName, permissionsByGroupName.get(groupName)));

        return Response.ok(PageData.create(groupsWithRepositoryPermissionPage)).build();
    }

    @GET
    @Path("{repository}/groups/{groupname}")
    public Response getGroupPermissions(@PathParam("repository") final String repositoryName,
                                        @PathParam("groupname") final String groupName) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);

        // Returned as is, so a group without permissions yields an empty array.
        final Set<RepositoryPermissionType> permissions = repositoryPermissionService.getGroupPermissions(repositoryName, groupName);
        return Response.ok(permissions).build();
    }

    @PUT
    @Path("{repository}/groups/{groupname}")
    public Response addGroupPermissions(@PathParam("repository") final String repositoryName,
                                        @PathParam("groupname") final String groupName,
                                        final Set<RepositoryPermissionType> permissions) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);
        // Starts false, so an empty body results in 304.
        boolean isAdded = false;
        for (RepositoryPermissionType permission : permissions) {
            // As with users, |= keeps calling the service for each remaining permission, and any
            // single successful grant makes the result 204.
            isAdded |= repositoryPermissionService.addGroupPermission(repositoryName, permission, groupName);
        }

        return isAdded ? Response.status(Response.Status.NO_CONTENT).build() : Response.status(Response.Status.NOT_MODIFIED).build();
    }

    @DELETE
    @Path("{repository}/groups/{groupname}")
    public Response removeGroupPermissions(@PathParam("repository") final String repositoryName,
                                           @PathParam("groupname") final String groupName,
                                           final Set<RepositoryPermissionType> permissions) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);
        // Any single successful removal makes the result 204; if none succeeds the result is 304.
        boolean isDeleted = false;
        for (RepositoryPermissionType permission : permissions) {
            isDeleted |= repositoryPermissionService.deleteGroupPermission(repositoryName, permission, groupName);
        }

        return isDeleted ? Response.status(Response.Status.NO_CONTENT).build() : Response.status(Response.Status.NOT_MODIFIED).build();
    }

    @GET
    @Path("{repository}/available-groups")
    public Response listAvailableGroups(@PathParam("repository") final String repositoryName,
                                        @QueryParam("name") final String namePart,
                                        @Context final PageRequest pageRequest) {
        currentUserPermissionManager.ensureIsAdminForRepository(repositoryName);
        // Delegates to pageOfAvailableGroups, which filters and pages in memory.
        return Response.ok(PageData.create(pageOfAvailableGroups(repositoryName, namePart, pageRequest))).build();
    }

    /**
     * generate a page of groups-names who do not have permission to repository
     */
    @VisibleForTesting
    Page<String> pageOfAvailableGroups(final String repositoryName, final String namePart, final PageRequest pageRequest) {
        // Walks every group whose name matches the fragment across all search pages, keeping only
        // the group names.
        final PagedResourceIterable<String> allGroupsIterable = new PagedResourceIterable<>(
                iterablePageRequest -> userManager.searchGroups(GroupSearchCriteria.create().namePart(namePart), iterablePageRequest)
                        .transform(group -> group.getName()));
        // Collects groups holding any permission type on the repository, filtered by the same name
        // fragment.
        final PagedResourceIterable<String> allGroupsWithPermissionsIterable = new PagedResourceIterable<>(
                iterablePageRequest -> repositoryPermissionService.searchGroups(RepositoryPermissionSearchCriteria.create(repositoryName)
                        .namePart(namePart)
                        .anyPermissionType(), iterablePageRequest));
        // Read fully into a set before the filter below runs, so the filter does a membership test
        // for each group.
        final Set<String> allGroupsWithPermissions = Sets.newHashSet(allGroupsWithPermissionsIterable);
        // Keeps the groups that have no permission on the repository, in the order the user
        // manager returns them; for groups [dev, qa] with dev permitted this gives [qa].
        final Iterable<String> allGroupsIterableFilteredByGroupsWithPermissions = StreamSupport.stream(allGroupsIterable.spliterator(), false)
                .filter(groupsName -> !allGroupsWithPermissions.contains(groupsName))
                .collect(Collectors.toList());

        // Applies the caller's page request to the filtered list, so page sizes and offsets count
        // only groups that have no permission on the repository.
        return Page.Builder.buildFromAllDataIterable(allGroupsIterableFilteredByGroupsWithPermissions, pageRequest);
    }

}

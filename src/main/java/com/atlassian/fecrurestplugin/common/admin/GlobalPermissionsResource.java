/*
 * Admin REST endpoints under /rest-service-fecru/admin/global-permissions/ list, read, grant and
 * revoke global permission types for groups and for users, and each request runs through the
 * AdminInterceptor chain. The group and user handlers mirror each other. Reads ask
 * GlobalPermissionService for a page of names, then make one call for a map from name to
 * permission set covering that page. Writes loop over the JSON list and call the service once per
 * permission type. The two available-* endpoints combine UserManager search results with the
 * service's permission holders to find names that hold no permission yet.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.annotations.Internal;
import com.atlassian.crucible.spi.services.GlobalPermissionSearchCriteria;
import com.atlassian.crucible.spi.services.GlobalPermissionService;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.page.PagedResourceIterable;
import com.atlassian.fecrurestplugin.common.data.GlobalPermissionRestData;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.evbevex.fisheye.user.GroupSearchCriteria;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.UserSearchCriteria;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.web.bind.annotation.RequestBody;

import static com.atlassian.fecrurestplugin.common.data.PageData.create;
import static com.google.common.collect.ImmutableList.copyOf;

@Scanned
@SuppressWarnings("unused")
@Path("/rest-service-fecru/admin/global-permissions/")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Singleton
@InterceptorChain(AdminInterceptor.class)
public class GlobalPermissionsResource
{
    // Source of permission holders and their permission sets; every endpoint in this class reads
    // or writes through it.
    private final GlobalPermissionService permissionService;
    // Used only by the two available-* endpoints, to search all groups or users rather than just
    // permission holders.
    private final UserManager userManager;

    @Autowired
    public GlobalPermissionsResource(@ComponentImport GlobalPermissionService permissionService, @ComponentImport UserManager userManager)
    {
        this.permissionService = permissionService;
        this.userManager = userManager;
    }

    @GET
    @Path("/groups")
    public Response listGroups(@QueryParam("name") final String nameSubstring, @Context PageRequest pageRequest)
    {
        // Names arrive one page at a time, filtered by the optional name substring. The permission
        // lookup then covers exactly the names on this page, so a single map call serves the whole
        // page.
        final Page<String> groupNames = permissionService.getGroupNames(new GlobalPermissionSearchCriteria().nameSubstring(nameSubstring), pageRequest);
        final Map<String, Set<GlobalPermissionType>> groupPermissions = permissionService.getGroupPermissions(groupNames.getValues());

        // copyOf needs a set to copy, so the map must hold an entry for every name on the page.
        Page<GlobalPermissionRestData> transformedPage = groupNames.transform(groupName -> new GlobalPermissionRestData(groupName, copyOf(groupPermissions.get(groupName))));

        return Response.ok(create(transformedPage)).build();
    }

    @GET
    @Path("/available-groups")
    @Internal
    public Response groupsWithoutAnyPermissions(@QueryParam("name") final String nameSubstring, @Context PageRequest pageRequest)
    {
        // Flow: stream all groups matching the name part, collect every permission-holding group
        // into a set, drop matches found in that set, then cut the requested page out of what
        // remains. Example: matches dev-a, dev-b and dev-c, where dev-b holds a permission; a
        // request for the first two entries gives dev-a and dev-c.
        final GroupSearchCriteria groupSearchCriteria = GroupSearchCriteria.create().namePart(nameSubstring);
        // Read all the groups matching current filter
        final PagedResourceIterable<String> allGroupNamesMatchingFilter = new PagedResourceIterable<>(
                requestedPage -> userManager.searchGroups(groupSearchCriteria, requestedPage).transform(groupInfo -> groupInfo.getName()));

        // Read list of all the groups having any existing permission
        final PagedResourceIterable<String> allGroupsWithAnyPermissionIterable = new PagedResourceIterable<>(
                requestedPage -> permissionService.getGroupNames(null, requestedPage));

        // Create new paginated iterable from the groups matching the filter except already existing ones
        final Set<String> existingPermissions = Sets.newHashSet(allGroupsWithAnyPermissionIterable);
        // The holder set is filled in full before filtering, so each membership check is a hash
        // lookup, while the Guava filter itself stays lazy until the page is built.
        final Iterable<String> filteredGroups = Iterables.filter(allGroupNamesMatchingFilter, group -> !existingPermissions.contains(group));

        // Paging happens after filtering, so offsets count only groups that hold no permission.
        final Page<String> groups = Page.Builder.buildFromAllDataIterable(filteredGroups, pageRequest);

        return Response.ok(create(groups)).build();
    }

    @GET
    @Path("/groups/{name}")
    public Response getPermissionsForGroup(@PathParam("name") final String groupName)
    {
        // A single-name lookup through the same batch method; the map needs an entry for
        // groupName, and the reply lists the types in the set's iteration order.
        final List<GlobalPermissionType> globalPermissions = copyOf(permissionService.getGroupPermissions(ImmutableSet.of(groupName)).get(groupName));
        return Response.ok(new GlobalPermissionRestData(groupName, globalPermissions)).build();
    }

    @PUT
    @Path("/groups/{name}")
    public Response addPermissionsForGroup(@PathParam("name") final String groupName, @RequestBody final List<GlobalPermissionType> permissions)
    {
        // Makes one service call per listed type, in list order. Duplicates repeat the call, and
        // an empty list changes nothing but still answers 204 No Content.
        permissions.forEach(permission -> permissionService.addGroupPermission(groupName, permission));
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @DELETE
    @Path("/groups/{name}")
    public Response removePermissionsForGroup(@PathParam("name") final String groupName, @RequestBody final List<GlobalPermissionType> permissions)
    {
        // A list naming every GlobalPermissionType, in any order and with any duplicates, becomes
        // one bulk removal. For example, all types plus one repeated still takes this branch,
        // while a list missing one type removes the others one by one.
        if (permissions.containsAll(Arrays.asList(GlobalPermissionType.values())))
        {
            permissionService.removeAllPermissionsForGroup(groupName);
        }
        else
        {
            permissions.forEach(permission -> permissionService.removeGroupPermission(groupName, permission));
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Path("/users")
    public Response listUsers(@QueryParam("name") final String nameSubstring, @Context PageRequest pageRequest)
    {
        // Same page-then-batch pattern as listGroups, applied to users holding a permission.
        final Page<String> userNames = permissionService.getUserNames(new GlobalPermissionSearchCriteria().nameSubstring(nameSubstring), pageRequest);
        final Map<String, Set<GlobalPermissionType>> userPermissions = permissionService.getUserPermissions(userNames.getValues());

        Page<GlobalPermissionRestData> transformedPage = userNames.transform(userName -> new GlobalPermissionRestData(userName, copyOf(userPermissions.get(userName))));

        return Response.ok(create(transformedPage)).build();
    }

    @GET
    @Path("/available-users")
    @Internal
    public Response usersWithoutAnyPermissions(@QueryParam("name") final String nameSubstring, @Context PageRequest pageRequest)
    {
        // Mirrors groupsWithoutAnyPermissions for users: take all users whose names match the
        // part, drop every user the service lists as holding a permission, then page the rest.
        final UserSearchCriteria userSearchCriteria = UserSearchCriteria.create().namePart(nameSubstring);

        // Read all the users matching current filter
        final PagedResourceIterable<String> allUserNamesMatchingFilter = new PagedResourceIterable<>(requestedPage -> userManager.searchUsers(userSearchCriteria, requestedPage)
                .transform(fecruUser -> fecruUser.getUsername()));

        // Read list of all the users having any existing permission
        final PagedResourceIterable<String> allUsersWithAnyPermissionIterable = new PagedResourceIterable<>(
                requestedPage -> permissionService.getUserNames(null, requestedPage));
        // Built eagerly by walking every page of permission holders, which are requested with null
        // criteria.
        final Set<String> allUsersWithAnyPermission = Sets.newHashSet(allUsersWithAnyPermissionIterable);

        // Create new paginated iterable from the users matching the filter except already existing ones
        final Iterable<String> filteredUsers = Iterables.filter(allUserNamesMatchingFilter, user -> !allUsersWithAnyPermission.contains(user));
        // Offsets in the returned page count only users left after filtering.
        final Page<String> availableUsers = Page.Builder.buildFromAllDataIterable(filteredUsers, pageRequest);

        return Response.ok(create(availableUsers)).build();
    }

    @GET
    @Path("/users/{name}")
    public Response getPermissionsForUser(@PathParam("name") final String userName)
    {
        // Same single-name batch lookup as getPermissionsForGroup, so the map needs an entry for
        // userName.
        final List<GlobalPermissionType> globalPermissions = copyOf(permissionService.getUserPermissions(ImmutableSet.of(userName)).get(userName));
        return Response.ok(new GlobalPermissionRestData(userName, globalPermissions)).build();
    }

    @PUT
    @Path("/users/{name}")
    public Response addPermissionsForUser(@PathParam("name") final String userName, @RequestBody final List<GlobalPermissionType> permissions)
    {
        // Makes one addUserPermission call per listed type; duplicates repeat the call, and an
        // empty list still answers 204.
        permissions.forEach(permission -> permissionService.addUserPermission(userName, permission));
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @DELETE
    @Path("/users/{name}")
    public Response removePermissionsForUser(@PathParam("name") final String userName, @RequestBody final List<GlobalPermissionType> permissions)
    {
        // A list naming every GlobalPermissionType triggers one removeAllPermissionsForUser call;
        // any shorter selection is removed type by type.
        if (permissions.containsAll(Arrays.asList(GlobalPermissionType.values())))
        {
            permissionService.removeAllPermissionsForUser(userName);
        }
        else
        {
            permissions.forEach(permission -> permissionService.removeUserPermission(userName, permission));
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }
}

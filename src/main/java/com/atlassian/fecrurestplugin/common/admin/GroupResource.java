/*
 * Admin REST endpoints under /rest-service-fecru/admin/groups/ list, read, create, update and
 * delete groups, and add and remove group members, behind the AdminInterceptor chain. Group
 * records live in UserManager and membership lives in GroupMembershipManager. Every handler that
 * takes a group name from the path checks UserManager for it and answers 404 with that name when
 * it is absent. Responses carry GroupData built by one shared mapper that copies only the name and
 * the admin flag, so create and update read the group back after writing and return its stored
 * state.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fecrurestplugin.common.data.GroupData;
import com.atlassian.fecrurestplugin.common.data.NameData;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.GroupMembershipManager;
import com.evbevex.fisheye.user.GroupSearchCriteria;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.sun.jersey.spi.resource.Singleton;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/rest-service-fecru/admin/groups/")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Singleton
@InterceptorChain(AdminInterceptor.class)
public class GroupResource
{
    // Owns group records, the admin flag and user lookup.
    private final UserManager userManager;
    // Handles membership queries and changes.
    private final GroupMembershipManager groupMembershipManager;

    @Autowired
    public GroupResource(UserManager userManager, GroupMembershipManager groupMembershipManager)
    {
        this.userManager = userManager;
        this.groupMembershipManager = groupMembershipManager;
    }

    @GET
    public Response list(@QueryParam("prefix") final String prefix, @Context PageRequest pageRequest)
    {
        // Searches by name prefix, paged by the injected page request, and maps each GroupInfo to
        // GroupData.
        final Page<GroupInfo> groupInfos = userManager.searchGroups(GroupSearchCriteria.create().prefix(prefix), pageRequest);
        final Page<GroupData> groupDataInfos = groupInfos.transform(groupInfoToGroupDataFunction());
        return Response.ok(PageData.create(groupDataInfos)).build();
    }

    @GET
    @Path("/{name}")
    public Response get(@PathParam("name") final String groupName)
    {
        final Optional<GroupInfo> groupInfo = userManager.getGroupInfo(GroupName.create(groupName));
        if (groupInfo.isPresent())
        {
            GroupData groupData = groupInfoToGroupDataFunction().apply(groupInfo.get());
            return Response.ok(groupData).build();
        }
        // A missing group yields 404 with a NameData body echoing the requested name.
        return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(groupName)).build();
    }

    @POST
    public Response create(GroupData groupData)
    {
        // The body name is replaced with GroupName's form of it before validation, so the checks,
        // the stored group and the Location URI all use that form.
        groupData.name = GroupName.create(groupData.name).getName();
        validateCreate(groupData);

        final GroupData newGroup = createGroup(groupData);
        // Location is a relative URI holding the URL-encoded group name; the body is the group as
        // read back after creation.
        return Response.created(URI.create(FishEyeURLEncoder.uriEncode(groupData.name))).entity(newGroup).build();
    }

    // Failures surface as IllegalArgumentException from Preconditions. A missing admin flag is
    // filled in as false, which changes the request object itself.
    private void validateCreate(GroupData groupData) throws IllegalArgumentException
    {
        Preconditions.checkArgument(groupData.name != null, "name not set");
        Preconditions.checkArgument(userManager.isGroupNameValid(groupData.name), "invalid group name");

        if (groupData.admin == null)
        {
            groupData.admin = false;
        }
    }

    @PUT
    @Path("/{name}")
    public Response update(@PathParam("name") final String groupName, GroupData groupData)
    {
        // Renaming is refused: a body name that differs from the path name throws. A missing body
        // name is allowed and is then taken from the path.
        if (groupData.isNameSet() && !groupName.equals(groupData.name))
        {
            throw new IllegalArgumentException(String.format("Renaming group is not supported. Can not change group name from: %s to: %s", groupName, groupData.name));
        }

        groupData.name = groupName;
        // Existence is checked only after the rename test, so a rename attempt on a missing group
        // throws rather than returning 404.
        final Optional<GroupInfo> groupInfo = userManager.getGroupInfo(GroupName.create(groupName));
        if (!groupInfo.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(groupName)).build();
        }

        return Response.ok(updateGroup(groupData)).build();
    }

    @DELETE
    @Path("/{name}")
    public Response delete(@PathParam("name") final String groupName)
    {
        final Optional<GroupInfo> groupInfo = userManager.getGroupInfo(GroupName.create(groupName));
        if (!groupInfo.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(groupName)).build();
        }
        // The name is wrapped in a fresh GroupName for deletion after the existence check; success
        // answers 204 with no body.
        userManager.deleteGroup(GroupName.create(groupName));
        return Response.noContent().build();
    }

    @GET
    @Path("/{name}/users")
    public Response listGroupUsers(@PathParam("name") final String groupName, @Context PageRequest pageRequest)
    {
        final Optional<GroupInfo> groupInfo = userManager.getGroupInfo(GroupName.create(groupName));
        if (!groupInfo.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(groupName)).build();
        }

        // Members come paged from GroupMembershipManager, are reduced to usernames, then wrapped
        // as NameData entries.
        final Page<String> userNamesPageData = groupMembershipManager.getUsersInGroup(GroupName.create(groupName), pageRequest)
                .transform(user -> user.getUsername());
        final Page<NameData> userNamesDataPageData = userNamesPageData.transform(NameData::create);
        return Response.ok().entity(PageData.create(userNamesDataPageData)).build();
    }

    @PUT
    @Path("/{name}/users")
    public Response addUserToGroup(@PathParam("name") String groupName, NameData userName)
    {
        final Optional<GroupInfo> groupInfo = userManager.getGroupInfo(GroupName.create(groupName));
        if (!groupInfo.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(groupName)).build();
        }

        // Checks run in order: a missing group gives 404, then an unknown user throws
        // IllegalArgumentException, then an existing membership answers 304 Not Modified instead
        // of adding twice. Only a real change returns 204.
        final Optional<FecruUser> user = findUser(userName.name);
        if (!user.isPresent())
        {
            throw new IllegalArgumentException(String.format("Could not add non existing user: %s to a group: %s.", userName.name, groupName));
        }

        if (groupMembershipManager.isUserInGroup(GroupName.create(groupName), userName.name))
        {
            return Response.notModified().build();
        }

        groupMembershipManager.addUserToGroup(GroupName.create(groupName), userName.name);
        return Response.noContent().build();
    }

    @DELETE
    @Path("/{name}/users")
    public Response removeUserFromGroup(@PathParam("name") String groupName, NameData userName)
    {
        final Optional<GroupInfo> groupInfo = userManager.getGroupInfo(GroupName.create(groupName));
        if (!groupInfo.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(groupName)).build();
        }

        final Optional<FecruUser> user = findUser(userName.name);
        if (!user.isPresent())
        {
            throw new IllegalArgumentException(String.format("Could not remove non existing user: %s from group: %s.", userName.name, groupName));
        }

        // Mirrors addUserToGroup: removing a user who is not a member answers 304 and leaves
        // membership untouched.
        if (!groupMembershipManager.isUserInGroup(GroupName.create(groupName), userName.name))
        {
            return Response.notModified().build();
        }
        groupMembershipManager.removeUserFromGroup(GroupName.create(groupName), userName.name);
        return Response.noContent().build();
    }

    private GroupData createGroup(final GroupData groupData)
    {
        // The admin flag is set in a second call after the group exists. The group is then read
        // back, and get() assumes the new group is found.
        userManager.addGroup(GroupName.create(groupData.name));
        if (groupData.isAdminSet())
        {
            userManager.setAdminGroup(GroupName.create(groupData.name), groupData.admin);
        }

        return groupInfoToGroupDataFunction().apply(userManager.getGroupInfo(GroupName.create(groupData.name)).get());
    }

    private GroupData updateGroup(final GroupData groupData)
    {
        // Only the admin flag can change here; if the body leaves it unset, nothing is written and
        // the current group is returned.
        if (groupData.isAdminSet())
        {
            userManager.setAdminGroup(GroupName.create(groupData.name), groupData.admin);
        }
        return groupInfoToGroupDataFunction().apply(userManager.getGroupInfo(GroupName.create(groupData.name)).get());
    }

    // Returns a new anonymous Guava Function on each call; it copies the name and admin flag into
    // a fresh GroupData and carries nothing else.
    private Function<GroupInfo, GroupData> groupInfoToGroupDataFunction()
    {
        return new Function<GroupInfo, GroupData>()
        {
            @Override
            public GroupData apply(final GroupInfo groupInfo)
            {
                final GroupData groupData = new GroupData();
                groupData.name = groupInfo.getName();
                groupData.admin = groupInfo.isAdmin();

                return groupData;
            }
        };
    }

	// Wraps getUser's result so that a null becomes an empty Optional for the isPresent checks.
	private Optional<FecruUser> findUser(String userName)
	{
		return Optional.ofNullable(userManager.getUser(userName));
	}
}

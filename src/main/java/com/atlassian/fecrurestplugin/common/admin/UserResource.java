/*
 * Exposes user administration as a JSON REST resource: listing, fetching, creating, updating and
 * deleting users, plus listing, adding and removing their group memberships. Each method that
 * names a user in its path first looks it up through UserManager and answers 404 with that name
 * wrapped in NameData when no enabled user is found. Group calls then go through
 * GroupMembershipManager. Request bodies are checked by validateCreate or validateUpdate before
 * anything is written, and every returned user passes through userToUserDataFunction, which blanks
 * the password. One instance serves all requests and holds only the two managers set in the
 * constructor.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fecrurestplugin.common.data.NameData;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.fecrurestplugin.common.data.UserData;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.GroupMembershipManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.UserSearchCriteria;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.evbevex.fisheye.web.util.FisheyeEmailValidator;
import com.google.common.base.Function;
import com.google.common.base.Strings;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * One instance serves every request, so it must keep no per-request state; each call passes
 * through AdminInterceptor before the method runs, and bodies are read and written as JSON.
 */
@Path ("/rest-service-fecru/admin/users/")
@Produces (MediaType.APPLICATION_JSON)
@Consumes (MediaType.APPLICATION_JSON)
@Singleton
@InterceptorChain (AdminInterceptor.class)
public class UserResource
{
    private final UserManager userManager;
    private final GroupMembershipManager groupMembershipManager;

    @Autowired
    public UserResource(final UserManager userManager, final GroupMembershipManager groupMembershipManager)
    {
        this.userManager = userManager;
        this.groupMembershipManager = groupMembershipManager;
    }

    @GET
    public Response list(@Context final PageRequest pageRequest)
    {
        // Searches with default criteria and the injected page request, then maps each entry to
        // UserData while keeping the paging information for PageData.
        final Page<FecruUser> users = userManager.searchUsers(UserSearchCriteria.create(), pageRequest);
        final Page<UserData> usersData = users.transform(userToUserDataFunction());
        return Response.ok(PageData.create(usersData)).build();
    }

    @GET
    @Path ("/{name}")
    public Response get(@PathParam ("name") final String userName)
    {
        final Optional<FecruUser> user = userManager.getEnabledUser(userName);
        if (user.isPresent())
        {
            final UserData userData = userToUserDataFunction().apply(user.get());
            return Response.ok(userData).build();
        }

        // A missing user answers 404 with the requested name echoed back as NameData, the same
        // shape the other lookups in this class use.
        return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(userName)).build();
    }

    @POST
    public Response create(final UserData userData)
    {
        // Validation runs first and may fill in displayName; it throws IllegalArgumentException,
        // so nothing is stored on bad input.
        validateCreate(userData);

        // Checks with getEnabledUser, the same lookup the other endpoints use, and rejects a name
        // it finds with IllegalArgumentException.
        final Optional<FecruUser> user = userManager.getEnabledUser(userData.name);
        if (user.isPresent())
        {
            throw new IllegalArgumentException(String.format("Could not create user: %s. User already exists.", userData.name));
        }
        else
        {
            try
            {
                // The password goes to addUser exactly as sent, untrimmed, even though the length
                // check trims it.
                final FecruUser createdUser = userManager.addUser(userData.name, userData.displayName, userData.email, userData.password, true);
                final UserData createdUserData = userToUserDataFunction().apply(createdUser);

                // Answers 201 with a Location built from the URL-encoded username, so a name with
                // spaces or reserved characters still forms a valid URI; the body is the new user
                // without its password.
                return Response.created(URI.create(FishEyeURLEncoder.uriEncode(createdUser.getUsername()))).entity(createdUserData).build();
            }
            catch (final LicensePolicyException e)
            {
                // The checked license exception is rethrown unchecked, so it leaves the method as
                // a RuntimeException rather than an IllegalArgumentException.
                throw new RuntimeException(e);
            }
        }
    }

    // A new user needs a valid name and password and a valid email that no user has yet; a null or
    // empty displayName is replaced by the name, which mutates the request object itself.
    private void validateCreate(final UserData userData) throws IllegalArgumentException
    {
        checkArgument(userData.name != null, "name not set");
        checkArgument(isUsernameValid(userData.name), "invalid user name");

        checkArgument(userData.password != null, "password not set");
        checkArgument(isPasswordValid(userData.password), "passwords must be at least 4 characters");

        if (Strings.isNullOrEmpty(userData.displayName))
        {
            userData.displayName = userData.name;
        }

        checkArgument(userData.email != null, "email not set");
        checkArgument(isEmailValid(userData.email), "invalid email");

        // unique email check
        Optional<String> userWithSameEmail = Optional.ofNullable(userManager.getUsernameByEmail(userData.email));
        checkArgument(!userWithSameEmail.isPresent(), "user with email %s already exist", userData.email);
    }

    // On update every field is optional: null means keep the current value, so each check applies
    // only when that field is sent.
    private void validateUpdate(final String userName, final UserData newUserData) throws IllegalArgumentException
    {
        checkArgument(newUserData.name == null || isUsernameValid(newUserData.name), "invalid user name");

        checkArgument(newUserData.password == null || isPasswordValid(newUserData.password), "passwords must be at least 4 characters");

        checkArgument(newUserData.email == null || isEmailValid(newUserData.email), "invalid email");
        if (newUserData.email != null)
        {
            // unique email check
            Optional<String> userWithSameEmail = Optional.ofNullable(userManager.getUsernameByEmail(newUserData.email));
            // The email may already belong to the user named in the path, so sending back one's
            // own email passes; it fails only when a different username owns it.
            checkArgument(!userWithSameEmail.isPresent() || (userWithSameEmail.get().equals(userName)), "user with email %s already exist", newUserData.email);
        }
    }

    private boolean isUsernameValid(final String username)
    {
        return userManager.isUserNameValid(username);
    }

    private boolean isPasswordValid(final String password)
    {
        // Surrounding whitespace does not count: "  ab  " trims to "ab", length 2, and fails,
        // while "abcd" passes.
        return password.trim().length() >= 4;
    }

    private boolean isEmailValid(final String email)
    {
        // A new validator is built on every call, so no validator instance is shared between
        // requests.
        return new FisheyeEmailValidator().isValid(email);
    }

    @PUT
    @Path ("/{name}")
    public Response update(@PathParam ("name") final String userName, final UserData userData)
    {
        // Validation runs before the user lookup, so an invalid body is rejected even when the
        // named user does not exist.
        validateUpdate(userName, userData);

        Optional<FecruUser> user = userManager.getEnabledUser(userName);

        if (!user.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(userName)).build();
        }

        // Password, display name and email are written under the old name before any rename,
        // because those calls address the user by its current username.
        updateUserWithUserDataExceptName(user.get(), userData);

        String newUserName = userName;
        // Renames only when a different name is sent; sending the current name skips renameUser.
        if (userData.name != null && !user.get().getUsername().equals(userData.name))
        {
            userManager.renameUser(user.get().getUsername(), userData.name);
            newUserName = userData.name;
        }
        // Reloads under the final name so the response shows both the rename and the field
        // changes.
        final FecruUser updatedUser = userManager.getEnabledUser(newUserName).get();
        final UserData updatedUserData = userToUserDataFunction().apply(updatedUser);

        return Response.ok(updatedUserData).build();
    }

    @DELETE
    @Path ("/{name}")
    public Response delete(@PathParam ("name") final String userName)
    {
        Optional<FecruUser> user = userManager.getEnabledUser(userName);

        if (!user.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(userName)).build();
        }

        // Answers 204 with no body once the user is deleted.
        userManager.deleteUser(userName, false);

        return Response.noContent().build();
    }

    @GET
    @Path ("/{name}/groups")
    public Response listUserGroups(@PathParam ("name") final String userName, @Context PageRequest pageRequest)
    {
        Optional<FecruUser> user = userManager.getEnabledUser(userName);

        if (!user.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(userName)).build();
        }

        // Fetches the groups by the path name after the existence check, then converts each
        // GroupName to its string and wraps it in NameData for the paged response.
        final Page<GroupName> groupsPage = groupMembershipManager.getGroupsForUser(userName, pageRequest);

        // data conversion
        final Page<NameData> groupsNameDataPage = groupsPage
                .transform(group -> group.getName())
                .transform(NameData::create);

        return Response.ok().entity(PageData.create(groupsNameDataPage)).build();
    }

    @PUT
    @Path ("/{name}/groups")
    public Response addUserToGroup(@PathParam ("name") final String userName, final NameData groupName)
    {
        // user exist or not
        final Optional<FecruUser> user = userManager.getEnabledUser(userName);
        if (!user.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(userName)).build();
        }

        // group exist or not
        final Optional<GroupInfo> groupInfo = findGroupInfo(groupName.name);
        if (!groupInfo.isPresent())
        {
            // A missing group is thrown as IllegalArgumentException, unlike a missing user, which
            // answers 404.
            throw new IllegalArgumentException(String.format("Could not add user: %s to a non existing group: %s.", userName, groupName.name));
        }

        // check group membership
        final boolean alreadyMemberOfGroup = groupMembershipManager.isUserInGroup(GroupName.create(groupName.name), userName);
        if (alreadyMemberOfGroup)
        {
            // Adding an existing member writes nothing and answers 304 Not Modified; otherwise the
            // membership is added and 204 returned.
            return Response.notModified().build();
        }

        groupMembershipManager.addUserToGroup(GroupName.create(groupName.name), userName);
        return Response.noContent().build();
    }

    @DELETE
    @Path ("/{name}/groups")
    public Response removeUserFromGroup(@PathParam ("name") final String userName, final NameData groupName)
    {
        // user exist or not
        final Optional<FecruUser> user = userManager.getEnabledUser(userName);
        if (!user.isPresent())
        {
            return Response.status(Response.Status.NOT_FOUND).entity(NameData.create(userName)).build();
        }

        // group exist or not
        final Optional<GroupInfo> groupInfo = findGroupInfo(groupName.name);
        if (!groupInfo.isPresent())
        {
            throw new IllegalArgumentException(String.format("Could not remove user: %s from a non existing group: %s.", userName, groupName.name));
        }

        // check group membership
        final boolean alreadyMemberOfGroup = groupMembershipManager.isUserInGroup(GroupName.create(groupName.name), userName);
        if (!alreadyMemberOfGroup)
        {
            // Removing a user who is not a member is likewise a no-op answered with 304.
            return Response.status(Response.Status.NOT_MODIFIED).build();
        }

        groupMembershipManager.removeUserFromGroup(GroupName.create(groupName.name), userName);
        return Response.noContent().build();
    }

    // private utility method
    private void updateUserWithUserDataExceptName(final FecruUser user, final UserData userData)
    {
        if (userData.password != null)
        {
            // The password change is a separate call, made only when a password is sent.
            userManager.changePassword(user.getUsername(), userData.password);
        }

        // A null displayName or email falls back to the user's current value, so updateUser always
        // gets both; an empty string that is sent is written as is.
        userManager.updateUser(user.getUsername(), (userData.displayName == null) ? user.getDisplayName() : userData.displayName, (userData.email == null) ? user.getEmail() : userData.email);
    }

    private Function<FecruUser, UserData> userToUserDataFunction()
    {
        return new Function<FecruUser, UserData>()
        {
            @Override
            public UserData apply(final FecruUser user)
            {
                final UserData userData = new UserData();
                userData.name = user.getUsername();
                // The password is never copied out, so no response built here exposes it.
                userData.password = null;
                userData.displayName = user.getDisplayName();
                userData.email = user.getEmail();

                return userData;
            }
        };
    }

    private Optional<GroupInfo> findGroupInfo(final String groupName)
    {
        // Wraps the raw name in GroupName; callers treat an empty result as a missing group.
        return userManager.getGroupInfo(GroupName.create(groupName));
    }
}

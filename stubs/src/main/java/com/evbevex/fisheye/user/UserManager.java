// Stand-in for the host's UserManager.
package com.evbevex.fisheye.user;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.fisheye.LicensePolicyException;
import standin.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class UserManager
{
    public static final String ADMIN_GROUP = "administrators";

    private final Users users;

    public UserManager(Users users)
    {
        this.users = users;
    }

    static FecruUser toFecruUser(Users.User user)
    {
        return new FecruUser(user.name, user.displayName, user.email);
    }

    public Page<FecruUser> searchUsers(UserSearchCriteria criteria, PageRequest pageRequest)
    {
        List<FecruUser> found = new ArrayList<FecruUser>();
        for (Users.User user : users.users())
        {
            if (criteria == null || criteria.matches(user.name))
            {
                found.add(toFecruUser(user));
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    /** any user of that name, enabled or not; null when unknown */
    public FecruUser getUser(String name)
    {
        Users.User user = users.user(name);
        return user == null ? null : toFecruUser(user);
    }

    public Optional<FecruUser> getEnabledUser(String name)
    {
        Users.User user = users.user(name);
        return user != null && user.enabled ? Optional.of(toFecruUser(user)) : Optional.<FecruUser>empty();
    }

    public String getUsernameByEmail(String email)
    {
        for (Users.User user : users.users())
        {
            if (user.email != null && user.email.equalsIgnoreCase(email))
            {
                return user.name;
            }
        }
        return null;
    }

    /** not empty, and no white space, slash or back slash */
    public boolean isUserNameValid(String name)
    {
        return name != null && !name.isEmpty() && !name.matches(".*[\\s/\\\\].*");
    }

    public FecruUser addUser(String name, String displayName, String email, String password, boolean enabled) throws LicensePolicyException
    {
        if (!isUserNameValid(name))
        {
            throw new IllegalArgumentException("invalid user name: " + name);
        }
        if (users.user(name) != null)
        {
            throw new IllegalArgumentException("user already exists: " + name);
        }
        Users.User user = new Users.User();
        user.name = name;
        user.displayName = displayName;
        user.email = email;
        user.password = password;
        user.enabled = enabled;
        users.putUser(user);
        return toFecruUser(user);
    }

    public void updateUser(String name, String displayName, String email)
    {
        Users.User user = existingUser(name);
        user.displayName = displayName;
        user.email = email;
    }

    public void changePassword(String name, String password)
    {
        existingUser(name).password = password;
    }

    public void renameUser(String oldName, String newName)
    {
        existingUser(oldName);
        if (!isUserNameValid(newName))
        {
            throw new IllegalArgumentException("invalid user name: " + newName);
        }
        if (users.user(newName) != null)
        {
            throw new IllegalArgumentException("user already exists: " + newName);
        }
        users.renameUser(oldName, newName);
    }

    /** the flag (keep what the user made) is not modelled: the stand-in keeps no user content */
    public void deleteUser(String name, boolean keepContent)
    {
        existingUser(name);
        users.removeUser(name);
    }

    public Page<GroupInfo> searchGroups(GroupSearchCriteria criteria, PageRequest pageRequest)
    {
        List<GroupInfo> found = new ArrayList<GroupInfo>();
        for (String group : users.groups())
        {
            Boolean admin = users.group(group);
            if (admin != null && (criteria == null || criteria.matches(group)))
            {
                found.add(new GroupInfo(group, admin));
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    public Optional<GroupInfo> getGroupInfo(GroupName groupName)
    {
        Boolean admin = users.group(groupName.getName());
        return admin == null ? Optional.<GroupInfo>empty() : Optional.of(new GroupInfo(groupName.getName(), admin));
    }

    /** not empty and without surrounding white space */
    public boolean isGroupNameValid(String name)
    {
        return name != null && !name.isEmpty() && name.equals(name.trim());
    }

    public void addGroup(GroupName groupName)
    {
        if (!isGroupNameValid(groupName.getName()))
        {
            throw new IllegalArgumentException("invalid group name: " + groupName.getName());
        }
        if (users.group(groupName.getName()) != null)
        {
            throw new IllegalArgumentException("group already exists: " + groupName.getName());
        }
        users.putGroup(groupName.getName(), false);
    }

    public void setAdminGroup(GroupName groupName, boolean admin)
    {
        existingGroup(groupName.getName());
        users.putGroup(groupName.getName(), admin);
    }

    public void deleteGroup(GroupName groupName)
    {
        existingGroup(groupName.getName());
        users.removeGroup(groupName.getName());
    }

    /** an enabled user with that password */
    public boolean authenticate(String name, String password)
    {
        Users.User user = users.user(name);
        return user != null && user.enabled && user.password != null && user.password.equals(password);
    }

    /** member of a group whose admin flag is set */
    public boolean isAdmin(String name)
    {
        if (name == null || users.user(name) == null)
        {
            return false;
        }
        for (String group : users.groupsOf(name))
        {
            if (Boolean.TRUE.equals(users.group(group)))
            {
                return true;
            }
        }
        return false;
    }

    /** makes group "administrators" with the admin flag if missing, and that user (with that password) in it */
    public void bootstrapAdmin(String name, String password)
    {
        if (users.group(ADMIN_GROUP) == null)
        {
            users.putGroup(ADMIN_GROUP, true);
        }
        Users.User user = users.user(name);
        if (user == null)
        {
            user = new Users.User();
            user.name = name;
            user.displayName = name;
            user.enabled = true;
            users.putUser(user);
        }
        user.password = password;
        users.addMember(ADMIN_GROUP, name);
    }

    private Users.User existingUser(String name)
    {
        Users.User user = users.user(name);
        if (user == null)
        {
            throw new IllegalArgumentException("no such user: " + name);
        }
        return user;
    }

    private void existingGroup(String name)
    {
        if (users.group(name) == null)
        {
            throw new IllegalArgumentException("no such group: " + name);
        }
    }
}

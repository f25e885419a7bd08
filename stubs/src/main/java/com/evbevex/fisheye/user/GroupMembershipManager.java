// Stand-in for the host's GroupMembershipManager.
package com.evbevex.fisheye.user;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import standin.Users;

import java.util.ArrayList;
import java.util.List;

public class GroupMembershipManager
{
    private final Users users;

    public GroupMembershipManager(Users users)
    {
        this.users = users;
    }

    public Page<GroupName> getGroupsForUser(String userName, PageRequest pageRequest)
    {
        List<GroupName> groups = new ArrayList<GroupName>();
        for (String group : users.groupsOf(userName))
        {
            groups.add(GroupName.create(group));
        }
        return Page.Builder.buildFromAllDataIterable(groups, pageRequest);
    }

    public Page<FecruUser> getUsersInGroup(GroupName groupName, PageRequest pageRequest)
    {
        List<FecruUser> found = new ArrayList<FecruUser>();
        for (String name : users.members(groupName.getName()))
        {
            Users.User user = users.user(name);
            if (user != null)
            {
                found.add(UserManager.toFecruUser(user));
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    public boolean isUserInGroup(GroupName groupName, String userName)
    {
        return users.members(groupName.getName()).contains(userName);
    }

    public void addUserToGroup(GroupName groupName, String userName)
    {
        check(groupName, userName);
        users.addMember(groupName.getName(), userName);
    }

    public void removeUserFromGroup(GroupName groupName, String userName)
    {
        check(groupName, userName);
        users.removeMember(groupName.getName(), userName);
    }

    private void check(GroupName groupName, String userName)
    {
        if (users.group(groupName.getName()) == null)
        {
            throw new IllegalArgumentException("no such group: " + groupName.getName());
        }
        if (users.user(userName) == null)
        {
            throw new IllegalArgumentException("no such user: " + userName);
        }
    }
}

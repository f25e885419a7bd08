// Stand-in for the host's GlobalPermissionService.
package com.atlassian.crucible.spi.services;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import standin.Users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Permissions of groups and users; names of deleted groups and users are left out of every answer. */
public class GlobalPermissionService
{
    private final Users users;
    private final Map<String, Set<GlobalPermissionType>> groupPermissions = new TreeMap<String, Set<GlobalPermissionType>>();
    private final Map<String, Set<GlobalPermissionType>> userPermissions = new TreeMap<String, Set<GlobalPermissionType>>();

    public GlobalPermissionService(Users users)
    {
        this.users = users;
    }

    /** groups holding any permission, sorted by name */
    public Page<String> getGroupNames(GlobalPermissionSearchCriteria criteria, PageRequest pageRequest)
    {
        return names(groupPermissions, criteria, true, pageRequest);
    }

    public Page<String> getUserNames(GlobalPermissionSearchCriteria criteria, PageRequest pageRequest)
    {
        return names(userPermissions, criteria, false, pageRequest);
    }

    /** an entry for each name given, empty when it holds none */
    public Map<String, Set<GlobalPermissionType>> getGroupPermissions(Collection<String> groupNames)
    {
        return permissions(groupPermissions, groupNames, true);
    }

    public Map<String, Set<GlobalPermissionType>> getUserPermissions(Collection<String> userNames)
    {
        return permissions(userPermissions, userNames, false);
    }

    public void addGroupPermission(String groupName, GlobalPermissionType permission)
    {
        if (users.group(groupName) == null)
        {
            throw new IllegalArgumentException("no such group: " + groupName);
        }
        add(groupPermissions, groupName, permission);
    }

    public void addUserPermission(String userName, GlobalPermissionType permission)
    {
        if (users.user(userName) == null)
        {
            throw new IllegalArgumentException("no such user: " + userName);
        }
        add(userPermissions, userName, permission);
    }

    public synchronized void removeGroupPermission(String groupName, GlobalPermissionType permission)
    {
        remove(groupPermissions, groupName, permission);
    }

    public synchronized void removeUserPermission(String userName, GlobalPermissionType permission)
    {
        remove(userPermissions, userName, permission);
    }

    public synchronized void removeAllPermissionsForGroup(String groupName)
    {
        groupPermissions.remove(groupName);
    }

    public synchronized void removeAllPermissionsForUser(String userName)
    {
        userPermissions.remove(userName);
    }

    private boolean exists(String name, boolean group)
    {
        return group ? users.group(name) != null : users.user(name) != null;
    }

    private synchronized Page<String> names(Map<String, Set<GlobalPermissionType>> map, GlobalPermissionSearchCriteria criteria,
                                            boolean group, PageRequest pageRequest)
    {
        List<String> names = new ArrayList<String>();
        for (String name : map.keySet())
        {
            if (exists(name, group) && (criteria == null || criteria.matches(name)))
            {
                names.add(name);
            }
        }
        return Page.Builder.buildFromAllDataIterable(names, pageRequest);
    }

    private synchronized Map<String, Set<GlobalPermissionType>> permissions(Map<String, Set<GlobalPermissionType>> map,
                                                                          Collection<String> names, boolean group)
    {
        Map<String, Set<GlobalPermissionType>> result = new HashMap<String, Set<GlobalPermissionType>>();
        for (String name : names)
        {
            Set<GlobalPermissionType> held = map.get(name);
            result.put(name, held == null || !exists(name, group)
                    ? EnumSet.noneOf(GlobalPermissionType.class) : EnumSet.copyOf(held));
        }
        return result;
    }

    private synchronized void add(Map<String, Set<GlobalPermissionType>> map, String name, GlobalPermissionType permission)
    {
        if (permission == null)
        {
            throw new IllegalArgumentException("permission not set");
        }
        Set<GlobalPermissionType> held = map.get(name);
        if (held == null)
        {
            held = EnumSet.noneOf(GlobalPermissionType.class);
            map.put(name, held);
        }
        held.add(permission);
    }

    private void remove(Map<String, Set<GlobalPermissionType>> map, String name, GlobalPermissionType permission)
    {
        Set<GlobalPermissionType> held = map.get(name);
        if (held != null)
        {
            held.remove(permission);
            if (held.isEmpty())
            {
                map.remove(name);
            }
        }
    }
}

// Stand-in for the host's RepositoryPermissionService.
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Permissions held on each repository by users and by groups. */
public class RepositoryPermissionService
{
    private final RepositoryManager repositoryManager;
    private final UserManager userManager;
    /** repository -> user -> types */
    private final Map<String, Map<String, Set<RepositoryPermissionType>>> users = new TreeMap<String, Map<String, Set<RepositoryPermissionType>>>();
    /** repository -> group -> types */
    private final Map<String, Map<String, Set<RepositoryPermissionType>>> groups = new TreeMap<String, Map<String, Set<RepositoryPermissionType>>>();

    public RepositoryPermissionService(RepositoryManager repositoryManager, UserManager userManager)
    {
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
    }

    public synchronized Page<String> searchUsers(RepositoryPermissionSearchCriteria criteria, PageRequest pageRequest)
    {
        return search(users, criteria, pageRequest);
    }

    public synchronized Page<String> searchGroups(RepositoryPermissionSearchCriteria criteria, PageRequest pageRequest)
    {
        return search(groups, criteria, pageRequest);
    }

    public synchronized SetMultimap<String, RepositoryPermissionType> getUsersPermissions(String repository, Collection<String> userNames)
    {
        return byName(users, repository, userNames);
    }

    public synchronized SetMultimap<String, RepositoryPermissionType> getGroupsPermissions(String repository, Collection<String> groupNames)
    {
        return byName(groups, repository, groupNames);
    }

    public synchronized Set<RepositoryPermissionType> getUserPermissions(String repository, String userName)
    {
        return copy(holders(users, repository).get(userName));
    }

    public synchronized Set<RepositoryPermissionType> getGroupPermissions(String repository, String groupName)
    {
        return copy(holders(groups, repository).get(groupName));
    }

    public synchronized boolean addUserPermission(String repository, RepositoryPermissionType type, String userName)
    {
        Map<String, Set<RepositoryPermissionType>> holders = holders(users, repository);
        if (userManager.getUser(userName) == null)
        {
            throw new NotFoundException("User " + userName + " not found");
        }
        return add(holders, userName, type);
    }

    public synchronized boolean deleteUserPermission(String repository, RepositoryPermissionType type, String userName)
    {
        return delete(holders(users, repository), userName, type);
    }

    public synchronized boolean addGroupPermission(String repository, RepositoryPermissionType type, String groupName)
    {
        Map<String, Set<RepositoryPermissionType>> holders = holders(groups, repository);
        if (!userManager.getGroupInfo(GroupName.create(groupName)).isPresent())
        {
            throw new NotFoundException("Group " + groupName + " not found");
        }
        return add(holders, groupName, type);
    }

    public synchronized boolean deleteGroupPermission(String repository, RepositoryPermissionType type, String groupName)
    {
        return delete(holders(groups, repository), groupName, type);
    }

    /** Forgets the permissions of a deleted repository. */
    public synchronized void removeRepository(String repository)
    {
        users.remove(repository);
        groups.remove(repository);
    }

    private Map<String, Set<RepositoryPermissionType>> holders(Map<String, Map<String, Set<RepositoryPermissionType>>> all, String repository)
    {
        if (repositoryManager.getRepository(repository) == null)
        {
            throw new NotFoundException("Repository " + repository + " not found");
        }
        Map<String, Set<RepositoryPermissionType>> holders = all.get(repository);
        if (holders == null)
        {
            holders = new TreeMap<String, Set<RepositoryPermissionType>>();
            all.put(repository, holders);
        }
        return holders;
    }

    private Page<String> search(Map<String, Map<String, Set<RepositoryPermissionType>>> all, RepositoryPermissionSearchCriteria criteria, PageRequest pageRequest)
    {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Set<RepositoryPermissionType>> holder : holders(all, criteria.getRepository()).entrySet())
        {
            if (criteria.matches(holder.getKey(), holder.getValue()))
            {
                names.add(holder.getKey());
            }
        }
        return Page.Builder.buildFromAllDataIterable(names, pageRequest);
    }

    private SetMultimap<String, RepositoryPermissionType> byName(Map<String, Map<String, Set<RepositoryPermissionType>>> all, String repository, Collection<String> names)
    {
        Map<String, Set<RepositoryPermissionType>> holders = holders(all, repository);
        SetMultimap<String, RepositoryPermissionType> result = MultimapBuilder.hashKeys().enumSetValues(RepositoryPermissionType.class).build();
        for (String name : names)
        {
            Set<RepositoryPermissionType> held = holders.get(name);
            if (held != null)
            {
                result.putAll(name, held);
            }
        }
        return result;
    }

    private static boolean add(Map<String, Set<RepositoryPermissionType>> holders, String name, RepositoryPermissionType type)
    {
        Set<RepositoryPermissionType> held = holders.get(name);
        if (held == null)
        {
            held = EnumSet.noneOf(RepositoryPermissionType.class);
            holders.put(name, held);
        }
        return held.add(type);
    }

    private static boolean delete(Map<String, Set<RepositoryPermissionType>> holders, String name, RepositoryPermissionType type)
    {
        Set<RepositoryPermissionType> held = holders.get(name);
        if (held == null || !held.remove(type))
        {
            return false;
        }
        if (held.isEmpty())
        {
            holders.remove(name);
        }
        return true;
    }

    private static Set<RepositoryPermissionType> copy(Set<RepositoryPermissionType> held)
    {
        return held == null ? EnumSet.noneOf(RepositoryPermissionType.class) : EnumSet.copyOf(held);
    }
}

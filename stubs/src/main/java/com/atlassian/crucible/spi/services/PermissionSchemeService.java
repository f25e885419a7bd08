// Stand-in for the host's PermissionSchemeService.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.NamedPrincipalAssociationData;
import com.atlassian.crucible.spi.data.PermissionSchemeData;
import com.atlassian.crucible.spi.data.PrincipalAssociationData;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Permission schemes and who may do which action under them; starts with one scheme, as the host does. */
public class PermissionSchemeService
{
    public static final String DEFAULT_SCHEME = "default";

    private static class Scheme
    {
        final int id;
        String name;
        /** name -> actions */
        final Map<String, Set<String>> users = new TreeMap<String, Set<String>>();
        final Map<String, Set<String>> groups = new TreeMap<String, Set<String>>();
        final Map<String, Set<String>> roles = new TreeMap<String, Set<String>>();
        final Set<String> loggedIn = new TreeSet<String>();
        final Set<String> anonymous = new TreeSet<String>();

        Scheme(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    private enum Kind
    {
        USERS, GROUPS, ROLES
    }

    /** name -> scheme */
    private final Map<String, Scheme> schemes = new TreeMap<String, Scheme>();
    private int nextId = 1;

    public PermissionSchemeService()
    {
        add(DEFAULT_SCHEME);
    }

    public synchronized Page<PermissionSchemeData> searchPermissionSchemes(PermissionSchemeSearchCriteria criteria, PageRequest pageRequest)
    {
        List<PermissionSchemeData> found = new ArrayList<PermissionSchemeData>();
        for (Scheme scheme : schemes.values())
        {
            if (criteria.matches(scheme.name))
            {
                found.add(toData(scheme));
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    /** null when there is no such scheme */
    public synchronized PermissionSchemeData findByName(String name)
    {
        Scheme scheme = name == null ? null : schemes.get(name);
        return scheme == null ? null : toData(scheme);
    }

    /** null when the name is null or there is no such scheme */
    public synchronized Integer getId(String name)
    {
        Scheme scheme = name == null ? null : schemes.get(name);
        return scheme == null ? null : scheme.id;
    }

    /** the name of the scheme with that id, or null */
    public synchronized String getName(Integer id)
    {
        for (Scheme scheme : schemes.values())
        {
            if (id != null && scheme.id == id)
            {
                return scheme.name;
            }
        }
        return null;
    }

    public synchronized void create(PermissionSchemeData data)
    {
        add(data.getName());
    }

    public synchronized void createFrom(String fromName, String newName)
    {
        Scheme from = existing(fromName);
        Scheme copy = add(newName);
        copyNamed(from.users, copy.users);
        copyNamed(from.groups, copy.groups);
        copyNamed(from.roles, copy.roles);
        copy.loggedIn.addAll(from.loggedIn);
        copy.anonymous.addAll(from.anonymous);
    }

    public synchronized void rename(String name, String newName)
    {
        Scheme scheme = existing(name);
        checkNewName(newName);
        schemes.remove(name);
        scheme.name = newName;
        schemes.put(newName, scheme);
    }

    public synchronized void delete(String name)
    {
        existing(name);
        schemes.remove(name);
    }

    public Page<NamedPrincipalAssociationData> searchUsersPrincipalAssociation(String scheme, NamedPrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        return searchNamed(scheme, Kind.USERS, criteria, pageRequest);
    }

    public Page<NamedPrincipalAssociationData> searchGroupsPrincipalAssociation(String scheme, NamedPrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        return searchNamed(scheme, Kind.GROUPS, criteria, pageRequest);
    }

    public Page<NamedPrincipalAssociationData> searchRolesPrincipalAssociation(String scheme, NamedPrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        return searchNamed(scheme, Kind.ROLES, criteria, pageRequest);
    }

    public synchronized Page<PrincipalAssociationData> searchLoggedUsersPrincipalAssociation(String scheme, PrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        return searchUnnamed(existing(scheme).loggedIn, criteria, pageRequest);
    }

    public synchronized Page<PrincipalAssociationData> searchAnonymousUsersPrincipalAssociation(String scheme, PrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        return searchUnnamed(existing(scheme).anonymous, criteria, pageRequest);
    }

    public synchronized boolean addPermissionSchemeUser(String scheme, NamedPrincipalAssociationData data)
    {
        return addNamed(named(scheme, Kind.USERS), data);
    }

    public synchronized boolean deletePermissionSchemeUser(String scheme, NamedPrincipalAssociationData data)
    {
        return deleteNamed(named(scheme, Kind.USERS), data);
    }

    public synchronized boolean addPermissionSchemeGroup(String scheme, NamedPrincipalAssociationData data)
    {
        return addNamed(named(scheme, Kind.GROUPS), data);
    }

    public synchronized boolean deletePermissionSchemeGroup(String scheme, NamedPrincipalAssociationData data)
    {
        return deleteNamed(named(scheme, Kind.GROUPS), data);
    }

    public synchronized boolean addPermissionSchemeReviewRole(String scheme, NamedPrincipalAssociationData data)
    {
        return addNamed(named(scheme, Kind.ROLES), data);
    }

    public synchronized boolean deletePermissionSchemeRole(String scheme, NamedPrincipalAssociationData data)
    {
        return deleteNamed(named(scheme, Kind.ROLES), data);
    }

    public synchronized boolean addPermissionSchemeLoggedUsers(String scheme, PrincipalAssociationData data)
    {
        return existing(scheme).loggedIn.add(action(data));
    }

    public synchronized boolean deletePermissionSchemeLoggedUsers(String scheme, PrincipalAssociationData data)
    {
        return existing(scheme).loggedIn.remove(action(data));
    }

    public synchronized boolean addPermissionSchemeAnonymousUsers(String scheme, PrincipalAssociationData data)
    {
        return existing(scheme).anonymous.add(action(data));
    }

    public synchronized boolean deletePermissionSchemeAnonymousUsersLoggedUsers(String scheme, PrincipalAssociationData data)
    {
        return existing(scheme).anonymous.remove(action(data));
    }

    private Scheme add(String name)
    {
        checkNewName(name);
        Scheme scheme = new Scheme(nextId++, name);
        schemes.put(name, scheme);
        return scheme;
    }

    private void checkNewName(String name)
    {
        if (name == null || name.trim().isEmpty())
        {
            throw new IllegalArgumentException("permission scheme name not set");
        }
        if (schemes.containsKey(name))
        {
            throw new IllegalArgumentException("permission scheme already exists: " + name);
        }
    }

    private Scheme existing(String name)
    {
        Scheme scheme = name == null ? null : schemes.get(name);
        if (scheme == null)
        {
            throw new NotFoundException("no such permission scheme: " + name);
        }
        return scheme;
    }

    private Map<String, Set<String>> named(String scheme, Kind kind)
    {
        Scheme s = existing(scheme);
        return kind == Kind.USERS ? s.users : kind == Kind.GROUPS ? s.groups : s.roles;
    }

    private synchronized Page<NamedPrincipalAssociationData> searchNamed(String scheme, Kind kind, NamedPrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        List<NamedPrincipalAssociationData> found = new ArrayList<NamedPrincipalAssociationData>();
        for (Map.Entry<String, Set<String>> e : named(scheme, kind).entrySet())
        {
            for (String action : e.getValue())
            {
                if (criteria.matches(e.getKey(), action))
                {
                    NamedPrincipalAssociationData data = new NamedPrincipalAssociationData();
                    data.setName(e.getKey());
                    data.setAction(action);
                    found.add(data);
                }
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    private static Page<PrincipalAssociationData> searchUnnamed(Set<String> actions, PrincipalAssociationSearchCriteria criteria, PageRequest pageRequest)
    {
        List<PrincipalAssociationData> found = new ArrayList<PrincipalAssociationData>();
        for (String action : actions)
        {
            if (criteria.matches(action))
            {
                PrincipalAssociationData data = new PrincipalAssociationData();
                data.setAction(action);
                found.add(data);
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    private static boolean addNamed(Map<String, Set<String>> map, NamedPrincipalAssociationData data)
    {
        String name = data.getName();
        if (name == null || name.isEmpty())
        {
            throw new IllegalArgumentException("name not set");
        }
        String action = action(data);
        Set<String> actions = map.get(name);
        if (actions == null)
        {
            actions = new TreeSet<String>();
            map.put(name, actions);
        }
        return actions.add(action);
    }

    private static boolean deleteNamed(Map<String, Set<String>> map, NamedPrincipalAssociationData data)
    {
        Set<String> actions = data.getName() == null ? null : map.get(data.getName());
        if (actions == null || !actions.remove(action(data)))
        {
            return false;
        }
        if (actions.isEmpty())
        {
            map.remove(data.getName());
        }
        return true;
    }

    private static String action(PrincipalAssociationData data)
    {
        if (data.getAction() == null || data.getAction().isEmpty())
        {
            throw new IllegalArgumentException("action not set");
        }
        return data.getAction();
    }

    private static void copyNamed(Map<String, Set<String>> from, Map<String, Set<String>> to)
    {
        for (Map.Entry<String, Set<String>> e : from.entrySet())
        {
            to.put(e.getKey(), new TreeSet<String>(e.getValue()));
        }
    }

    private static PermissionSchemeData toData(Scheme scheme)
    {
        PermissionSchemeData data = new PermissionSchemeData();
        data.setId(scheme.id);
        data.setName(scheme.name);
        return data;
    }
}

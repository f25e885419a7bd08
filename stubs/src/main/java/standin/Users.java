// Stand-in's own: the one model of users, groups and memberships behind UserManager and GroupMembershipManager.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Users
{
    public static class User
    {
        public String name;
        public String displayName;
        public String email;
        public String password;
        public boolean enabled;
    }

    /** name -> user */
    private final Map<String, User> users = new TreeMap<String, User>();
    /** group name -> admin flag */
    private final Map<String, Boolean> groups = new TreeMap<String, Boolean>();
    /** group name -> member names */
    private final Map<String, Set<String>> members = new TreeMap<String, Set<String>>();

    public synchronized User user(String name)
    {
        return name == null ? null : users.get(name);
    }

    public synchronized List<User> users()
    {
        return new ArrayList<User>(users.values());
    }

    public synchronized void putUser(User user)
    {
        users.put(user.name, user);
    }

    public synchronized void removeUser(String name)
    {
        users.remove(name);
        for (Set<String> names : members.values())
        {
            names.remove(name);
        }
    }

    public synchronized void renameUser(String oldName, String newName)
    {
        User user = users.remove(oldName);
        if (user == null)
        {
            return;
        }
        user.name = newName;
        users.put(newName, user);
        for (Set<String> names : members.values())
        {
            if (names.remove(oldName))
            {
                names.add(newName);
            }
        }
    }

    /** admin flag of the group, or null when there is no such group */
    public synchronized Boolean group(String name)
    {
        return name == null ? null : groups.get(name);
    }

    public synchronized List<String> groups()
    {
        return new ArrayList<String>(groups.keySet());
    }

    public synchronized void putGroup(String name, boolean admin)
    {
        groups.put(name, admin);
        if (!members.containsKey(name))
        {
            members.put(name, new TreeSet<String>());
        }
    }

    public synchronized void removeGroup(String name)
    {
        groups.remove(name);
        members.remove(name);
    }

    /** member names of the group, sorted; empty for an unknown group */
    public synchronized List<String> members(String group)
    {
        Set<String> names = group == null ? null : members.get(group);
        return names == null ? new ArrayList<String>() : new ArrayList<String>(names);
    }

    /** names of the user's groups, sorted */
    public synchronized List<String> groupsOf(String user)
    {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> e : members.entrySet())
        {
            if (e.getValue().contains(user))
            {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /** false when the group is unknown or the user already is a member */
    public synchronized boolean addMember(String group, String user)
    {
        Set<String> names = members.get(group);
        return names != null && names.add(user);
    }

    public synchronized boolean removeMember(String group, String user)
    {
        Set<String> names = members.get(group);
        return names != null && names.remove(user);
    }
}

// Stand-in for the host's GroupSearchCriteria.
package com.evbevex.fisheye.user;

public class GroupSearchCriteria
{
    private String prefix;
    private String namePart;

    public static GroupSearchCriteria create()
    {
        return new GroupSearchCriteria();
    }

    /** Start of the group name, ignoring case; null matches every group. */
    public GroupSearchCriteria prefix(String prefix)
    {
        this.prefix = prefix;
        return this;
    }

    /** Part of the group name, ignoring case; null matches every group. */
    public GroupSearchCriteria namePart(String namePart)
    {
        this.namePart = namePart;
        return this;
    }

    public boolean matches(String groupName)
    {
        String name = groupName.toLowerCase();
        return (prefix == null || name.startsWith(prefix.toLowerCase()))
                && (namePart == null || name.contains(namePart.toLowerCase()));
    }
}

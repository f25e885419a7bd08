// Stand-in for the host's GroupInfo.
package com.evbevex.fisheye.user;

public class GroupInfo
{
    private final String name;
    private final boolean admin;

    public GroupInfo(String name, boolean admin)
    {
        this.name = name;
        this.admin = admin;
    }

    public String getName()
    {
        return name;
    }

    public boolean isAdmin()
    {
        return admin;
    }
}

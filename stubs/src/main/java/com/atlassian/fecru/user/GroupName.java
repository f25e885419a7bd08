// Stand-in for the host's GroupName.
package com.atlassian.fecru.user;

import java.util.Objects;

public final class GroupName
{
    private final String name;

    private GroupName(String name)
    {
        this.name = name;
    }

    /** The name with surrounding white space removed; null stays null. */
    public static GroupName create(String name)
    {
        return new GroupName(name == null ? null : name.trim());
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof GroupName && Objects.equals(name, ((GroupName) o).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}

// Stand-in for the host's PermissionSchemeData.
package com.atlassian.crucible.spi.data;

public class PermissionSchemeData
{
    private Integer id;
    private String name;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}

// Stand-in for the host's NamedPrincipalAssociationData.
package com.atlassian.crucible.spi.data;

public class NamedPrincipalAssociationData extends PrincipalAssociationData
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}

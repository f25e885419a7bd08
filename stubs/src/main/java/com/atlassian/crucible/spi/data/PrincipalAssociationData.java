// Stand-in for the host's PrincipalAssociationData.
package com.atlassian.crucible.spi.data;

public class PrincipalAssociationData
{
    private String action;

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }
}

// Stand-in for the host's ChangesetData.
package com.atlassian.crucible.spi.data;

public class ChangesetData
{
    private String id;

    public ChangesetData()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}

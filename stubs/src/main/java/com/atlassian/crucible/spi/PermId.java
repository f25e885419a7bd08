// Stand-in for the host's PermId.
package com.atlassian.crucible.spi;

public class PermId<T>
{
    private String id;

    public PermId()
    {
    }

    public PermId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof PermId && id != null && id.equals(((PermId<?>) o).id);
    }

    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}

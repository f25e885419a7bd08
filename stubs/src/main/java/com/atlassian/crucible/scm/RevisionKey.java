// Stand-in for the host's RevisionKey.
package com.atlassian.crucible.scm;

public class RevisionKey
{
    private final String path;
    private final String revision;

    public RevisionKey(String path, String revision)
    {
        this.path = path;
        this.revision = revision;
    }

    public String getPath()
    {
        return path;
    }

    public String getRevision()
    {
        return revision;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RevisionKey && toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return path + "@" + revision;
    }
}

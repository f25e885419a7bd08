// Stand-in for the host's DirectorySummary.
package com.atlassian.crucible.scm;

public class DirectorySummary
{
    private final String path;

    public DirectorySummary(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}

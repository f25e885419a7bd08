// Stand-in for the host's RepositoryConstraints.
package com.atlassian.fisheye.activity;

import java.util.LinkedHashSet;
import java.util.Set;

public class RepositoryConstraints
{
    private final Set<String> repositories = new LinkedHashSet<String>();

    public void includeRepository(String repository)
    {
        repositories.add(repository);
    }

    public boolean includes(String repository)
    {
        return repositories.contains(repository);
    }
}

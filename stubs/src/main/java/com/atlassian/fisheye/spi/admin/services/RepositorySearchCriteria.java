// Stand-in for the host's RepositorySearchCriteria.
package com.atlassian.fisheye.spi.admin.services;

/** Each criterion left null matches every repository. */
public class RepositorySearchCriteria
{
    private String type;
    private Boolean enabled;
    private Boolean started;

    public static RepositorySearchCriteria create()
    {
        return new RepositorySearchCriteria();
    }

    /** The type's short name (cvs, svn, git, hg, p4), ignoring case. */
    public RepositorySearchCriteria type(String type)
    {
        this.type = type;
        return this;
    }

    public RepositorySearchCriteria enabled(Boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    public RepositorySearchCriteria started(Boolean started)
    {
        this.started = started;
        return this;
    }

    public boolean matches(String repositoryType, boolean repositoryEnabled, boolean repositoryStarted)
    {
        return (type == null || type.trim().equalsIgnoreCase(repositoryType))
                && (enabled == null || enabled == repositoryEnabled)
                && (started == null || started == repositoryStarted);
    }
}

// Stand-in for the host's ProjectSearchCriteria.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ProjectData;

public class ProjectSearchCriteria
{
    private final SearchCriteriaType type;
    private String name;
    private String key;
    private String defaultRepositoryName;
    private String permissionSchemeName;

    private ProjectSearchCriteria(SearchCriteriaType type)
    {
        this.type = type;
    }

    public static ProjectSearchCriteria create(SearchCriteriaType type)
    {
        return new ProjectSearchCriteria(type);
    }

    public ProjectSearchCriteria name(String name)
    {
        this.name = name;
        return this;
    }

    public ProjectSearchCriteria key(String key)
    {
        this.key = key;
        return this;
    }

    public ProjectSearchCriteria defaultRepositoryName(String defaultRepositoryName)
    {
        this.defaultRepositoryName = defaultRepositoryName;
        return this;
    }

    public ProjectSearchCriteria permissionSchemeName(String permissionSchemeName)
    {
        this.permissionSchemeName = permissionSchemeName;
        return this;
    }

    /** every filter given (non-null) must match */
    public boolean matches(ProjectData project)
    {
        return type.matches(name, project.getName()) && type.matches(key, project.getKey())
                && type.matches(defaultRepositoryName, project.getDefaultRepositoryName())
                && type.matches(permissionSchemeName, project.getPermissionSchemeName());
    }
}

// Stand-in for the host's PermissionSchemeSearchCriteria.
package com.atlassian.crucible.spi.services;

public class PermissionSchemeSearchCriteria
{
    private final SearchCriteriaType type;
    private String name;

    private PermissionSchemeSearchCriteria(SearchCriteriaType type)
    {
        this.type = type;
    }

    public static PermissionSchemeSearchCriteria create(SearchCriteriaType type)
    {
        return new PermissionSchemeSearchCriteria(type);
    }

    public PermissionSchemeSearchCriteria name(String name)
    {
        this.name = name;
        return this;
    }

    public boolean matches(String schemeName)
    {
        return type.matches(name, schemeName);
    }
}

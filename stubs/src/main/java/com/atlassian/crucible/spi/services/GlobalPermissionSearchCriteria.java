// Stand-in for the host's GlobalPermissionSearchCriteria.
package com.atlassian.crucible.spi.services;

public class GlobalPermissionSearchCriteria
{
    private String nameSubstring;

    /** part of the name, ignoring case; null matches every name */
    public GlobalPermissionSearchCriteria nameSubstring(String nameSubstring)
    {
        this.nameSubstring = nameSubstring;
        return this;
    }

    public boolean matches(String name)
    {
        return SearchCriteriaType.PARTIAL_MATCH.matches(nameSubstring, name);
    }
}

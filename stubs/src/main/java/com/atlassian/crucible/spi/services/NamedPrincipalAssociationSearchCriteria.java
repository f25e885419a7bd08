// Stand-in for the host's NamedPrincipalAssociationSearchCriteria.
package com.atlassian.crucible.spi.services;

public class NamedPrincipalAssociationSearchCriteria
{
    private String name;
    private String action;

    public static NamedPrincipalAssociationSearchCriteria create()
    {
        return new NamedPrincipalAssociationSearchCriteria();
    }

    /** part of the name, ignoring case; null matches every name */
    public NamedPrincipalAssociationSearchCriteria name(String name)
    {
        this.name = name;
        return this;
    }

    /** the action exactly as stored (e.g. "action:view"); null matches every action */
    public NamedPrincipalAssociationSearchCriteria action(String action)
    {
        this.action = action;
        return this;
    }

    public boolean matches(String storedName, String storedAction)
    {
        return SearchCriteriaType.PARTIAL_MATCH.matches(name, storedName)
                && SearchCriteriaType.EXACT_MATCH.matches(action, storedAction);
    }
}

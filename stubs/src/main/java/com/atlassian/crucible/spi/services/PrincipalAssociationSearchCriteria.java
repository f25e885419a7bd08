// Stand-in for the host's PrincipalAssociationSearchCriteria.
package com.atlassian.crucible.spi.services;

public class PrincipalAssociationSearchCriteria
{
    private String action;

    public static PrincipalAssociationSearchCriteria create()
    {
        return new PrincipalAssociationSearchCriteria();
    }

    /** the action exactly as stored (e.g. "action:view"); null matches every action */
    public PrincipalAssociationSearchCriteria action(String action)
    {
        this.action = action;
        return this;
    }

    public boolean matches(String storedAction)
    {
        return SearchCriteriaType.EXACT_MATCH.matches(action, storedAction);
    }
}

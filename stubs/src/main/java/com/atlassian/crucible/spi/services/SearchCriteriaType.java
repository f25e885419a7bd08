// Stand-in for the host's SearchCriteriaType.
package com.atlassian.crucible.spi.services;

public enum SearchCriteriaType
{
    EXACT_MATCH,
    PARTIAL_MATCH;

    /** true when the filter is null, or equals (exact) or is contained in (partial, ignoring case) the value */
    public boolean matches(String filter, String value)
    {
        if (filter == null)
        {
            return true;
        }
        if (value == null)
        {
            return false;
        }
        return this == EXACT_MATCH ? value.equals(filter) : value.toLowerCase().contains(filter.toLowerCase());
    }
}

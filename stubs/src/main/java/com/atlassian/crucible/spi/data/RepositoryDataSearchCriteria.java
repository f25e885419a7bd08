// Stand-in for the host's RepositoryDataSearchCriteria.
package com.atlassian.crucible.spi.data;

import java.util.Set;

public class RepositoryDataSearchCriteria
{
    private final String nameFilter;
    private final Boolean enabledFilter;
    private final Boolean availableFilter;
    private final Set<String> typeFilter;

    private RepositoryDataSearchCriteria(Builder builder)
    {
        this.nameFilter = builder.nameFilter;
        this.enabledFilter = builder.enabledFilter;
        this.availableFilter = builder.availableFilter;
        this.typeFilter = builder.typeFilter;
    }

    /** True when data passes every filter given (name: case-insensitive part of the name). */
    public boolean matches(RepositoryData data)
    {
        return (nameFilter == null || data.name.toLowerCase().contains(nameFilter.toLowerCase()))
                && (enabledFilter == null || enabledFilter == data.enabled)
                && (availableFilter == null || availableFilter == data.available)
                && (typeFilter == null || typeFilter.isEmpty() || typeFilter.contains(data.type));
    }

    public static class Builder
    {
        private String nameFilter;
        private Boolean enabledFilter;
        private Boolean availableFilter;
        private Set<String> typeFilter;

        public Builder setNameFilter(String nameFilter)
        {
            this.nameFilter = nameFilter;
            return this;
        }

        public Builder setEnabledFilter(Boolean enabledFilter)
        {
            this.enabledFilter = enabledFilter;
            return this;
        }

        public Builder setAvailableFilter(Boolean availableFilter)
        {
            this.availableFilter = availableFilter;
            return this;
        }

        public Builder setTypeFilter(Set<String> typeFilter)
        {
            this.typeFilter = typeFilter;
            return this;
        }

        public RepositoryDataSearchCriteria build()
        {
            return new RepositoryDataSearchCriteria(this);
        }
    }
}

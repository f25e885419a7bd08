// Stand-in for the host's RepositoryPermissionSearchCriteria.
package com.atlassian.fisheye.spi.admin.services;

import java.util.EnumSet;
import java.util.Set;

/** Holders (users or groups) of some permission types on one repository, by part of their name. */
public class RepositoryPermissionSearchCriteria
{
    private final String repository;
    private final Set<RepositoryPermissionType> types = EnumSet.noneOf(RepositoryPermissionType.class);
    private String namePart;

    private RepositoryPermissionSearchCriteria(String repository)
    {
        this.repository = repository;
    }

    public static RepositoryPermissionSearchCriteria create(String repository)
    {
        return new RepositoryPermissionSearchCriteria(repository);
    }

    /** Part of the holder's name, ignoring case; null or empty matches every holder. */
    public RepositoryPermissionSearchCriteria namePart(String namePart)
    {
        this.namePart = namePart;
        return this;
    }

    public RepositoryPermissionSearchCriteria anyPermissionType()
    {
        types.addAll(EnumSet.allOf(RepositoryPermissionType.class));
        return this;
    }

    public String getRepository()
    {
        return repository;
    }

    public boolean matches(String holder, Set<RepositoryPermissionType> held)
    {
        if (namePart != null && !holder.toLowerCase().contains(namePart.toLowerCase()))
        {
            return false;
        }
        for (RepositoryPermissionType type : held)
        {
            if (types.contains(type))
            {
                return true;
            }
        }
        return false;
    }
}

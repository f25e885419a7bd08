// Stand-in for the host's RepositoryService (the search side's view of the repositories).
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import standin.Repo;

public class RepositoryService
{
    private final RepositoryManager repositoryManager;
    private final SPIUserUtils spiUserUtils;

    public RepositoryService(RepositoryManager repositoryManager, SPIUserUtils spiUserUtils)
    {
        this.repositoryManager = repositoryManager;
        this.spiUserUtils = spiUserUtils;
    }

    /** Stand-in's own: the content of a repository the caller may read; 404 when unknown. */
    public Repo getContent(String name)
    {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null || handle.getContent() == null)
        {
            throw new NotFoundException("Repository \"" + name + "\" not found.");
        }
        spiUserUtils.requireUserHasPermissionToAccess(name);
        return handle.getContent();
    }
}

// Stand-in for the host's FeSingleRepoConditionalGet.
package com.atlassian.fisheye.spi.rpc;

import com.atlassian.crucible.spi.rpc.ConditionalGet;
import com.atlassian.crucible.spi.rpc.DatabaseConditionalGet;
import com.atlassian.fisheye.spi.services.RepositoryService;

import java.util.Date;

/** A get whose answer changes only with one repository's content (or another write). */
public abstract class FeSingleRepoConditionalGet<T> extends ConditionalGet<T>
{
    private final String repository;
    private final RepositoryService repositoryService;

    public FeSingleRepoConditionalGet(String repository, RepositoryService repositoryService)
    {
        this.repository = repository;
        this.repositoryService = repositoryService;
    }

    /** The later of the repository's last change and the stand-in's last write; 404 for an unknown repository. */
    @Override
    public Date getLastModified()
    {
        long repo = repositoryService.getContent(repository).modified;
        Date reviews = new DatabaseConditionalGet<Object>()
        {
            public Object doGet()
            {
                return null;
            }
        }.getLastModified();
        return new Date(Math.max(repo, reviews.getTime()));
    }
}

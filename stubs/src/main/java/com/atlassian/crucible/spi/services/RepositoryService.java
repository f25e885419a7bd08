// Stand-in for the host's RepositoryService (the review side's view of the repositories).
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.data.RepositoryDataSearchCriteria;
import com.atlassian.crucible.spi.data.SvnRepositoryData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.fecru.page.OnePageRequest;
import com.atlassian.fecru.page.Page;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import standin.Repo;

import java.util.ArrayList;
import java.util.List;

public class RepositoryService
{
    private final RepositoryManager repositoryManager;
    private final SPIUserUtils spiUserUtils;

    public RepositoryService(RepositoryManager repositoryManager, SPIUserUtils spiUserUtils)
    {
        this.repositoryManager = repositoryManager;
        this.spiUserUtils = spiUserUtils;
    }

    /** The repositories the caller may access that pass the criteria, by name. */
    public Page<RepositoryData> getRepositories(RepositoryDataSearchCriteria criteria, OnePageRequest pageRequest)
    {
        List<RepositoryData> found = new ArrayList<RepositoryData>();
        for (RepositoryHandle handle : repositoryManager.getRepositories())
        {
            if (handle.getContent() != null && spiUserUtils.canAccess(handle.getName()))
            {
                RepositoryData data = toData(handle);
                if (criteria.matches(data))
                {
                    found.add(data);
                }
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    public RepositoryData getRepository(String name)
    {
        return toData(handle(name));
    }

    /** The repository's content for browsing; null when it is unknown or not running. */
    public SCMRepository getSCMRepository(String name)
    {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null || handle.getContent() == null || !handle.isRunning())
        {
            return null;
        }
        spiUserUtils.requireUserHasPermissionToAccess(name);
        return new SCMRepository(handle.getContent());
    }

    private RepositoryHandle handle(String name)
    {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null || handle.getContent() == null)
        {
            throw new NotFoundException("Repository \"" + name + "\" not found.");
        }
        spiUserUtils.requireUserHasPermissionToAccess(name);
        return handle;
    }

    private static RepositoryData toData(RepositoryHandle handle)
    {
        Repo content = handle.getContent();
        Object cfg = handle.getCfg().getData();
        if (cfg instanceof com.atlassian.fisheye.spi.admin.data.SvnRepositoryData)
        {
            com.atlassian.fisheye.spi.admin.data.SvnRepositoryData svn = (com.atlassian.fisheye.spi.admin.data.SvnRepositoryData) cfg;
            return new SvnRepositoryData(handle.getName(), handle.getDisplayName(), handle.isEnabled(), handle.isRunning(),
                    svn.getUrl(), svn.getPath());
        }
        return new RepositoryData(handle.getName(), handle.getDisplayName(), content.type, handle.isEnabled(), handle.isRunning());
    }
}

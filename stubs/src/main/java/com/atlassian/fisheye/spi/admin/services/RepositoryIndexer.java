// Stand-in for the host's RepositoryIndexer.
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.fisheye.spi.admin.data.IndexingStatus;
import com.evbevex.fisheye.rep.RepositoryHandle;

public class RepositoryIndexer
{
    protected final RepositoryHandle handle;

    public RepositoryIndexer(RepositoryHandle handle)
    {
        this.handle = handle;
    }

    public IndexingStatus getIndexingStatus()
    {
        return handle.getIndexingStatus();
    }
}

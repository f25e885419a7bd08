// Stand-in for the host's CvsRepositoryIndexer.
package com.atlassian.fisheye.spi.admin.services;

import com.evbevex.fisheye.rep.RepositoryHandle;

public class CvsRepositoryIndexer extends RepositoryIndexer
{
    public CvsRepositoryIndexer(RepositoryHandle handle)
    {
        super(handle);
    }

    /** Reads the whole repository again; it must be running. */
    public void startFullScan()
    {
        try
        {
            handle.fullCvsScan();
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new RepositoryStateException(e.getMessage());
        }
    }
}

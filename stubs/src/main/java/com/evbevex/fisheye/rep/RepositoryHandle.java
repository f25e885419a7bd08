// Stand-in for the host's RepositoryHandle.
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.spi.admin.data.IndexingStatus;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.evbevex.fisheye.config.RepositoryConfig;
import standin.Repo;
import standin.Repos;

import java.util.ArrayList;
import java.util.List;

/** One defined repository: its configuration, options and indexing state. Scans read the content at once. */
public class RepositoryHandle
{
    public static class StateException extends Exception
    {
        public StateException(String message)
        {
            super(message);
        }
    }

    private final Repos repos;
    private final RepositoryOptions options = new RepositoryOptions();
    private final List<String> requests = new ArrayList<String>();
    private RepositoryConfig cfg;
    private boolean running;
    private boolean scanned;
    private int changesetsScanned;
    private int changesetsIndexed;

    public RepositoryHandle(Repos repos, RepositoryData data)
    {
        this.repos = repos;
        this.cfg = new RepositoryConfig(data);
    }

    public synchronized String getName()
    {
        return cfg.getData().getName();
    }

    public synchronized String getDisplayName()
    {
        return cfg.getData().getDisplayName();
    }

    public synchronized RepositoryConfig getCfg()
    {
        return cfg;
    }

    public synchronized void setData(RepositoryData data)
    {
        cfg = new RepositoryConfig(data);
        if (!cfg.isEnabled())
        {
            running = false;
        }
    }

    public RepositoryOptions getOptions()
    {
        return options;
    }

    public Repo getContent()
    {
        return repos.get(getName());
    }

    /** The engine reading this repository's content (blame); fails while the repository is not running. */
    public synchronized RepositoryEngine acquireEngine() throws StateException
    {
        if (!running || getContent() == null)
        {
            throw new StateException("Repository " + getName() + " is not running");
        }
        return new RepositoryEngine(getContent());
    }

    public synchronized boolean isEnabled()
    {
        return cfg.isEnabled();
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    public synchronized boolean isStopped()
    {
        return !running;
    }

    public synchronized String getStateDescription()
    {
        return running ? "Running" : "Stopped";
    }

    public synchronized RepositoryStatus getStatus()
    {
        int total = changesetCount();
        return new RepositoryStatus(percentage(changesetsScanned, total), percentage(changesetsIndexed, total));
    }

    public synchronized IndexingStatus getIndexingStatus()
    {
        return new IndexingStatus(changesetsScanned, changesetsIndexed, changesetCount(), requests);
    }

    /** Starts an enabled repository and scans it; starting a running one changes nothing. */
    public synchronized void start()
    {
        if (!cfg.isEnabled())
        {
            throw new IllegalStateException("Repository " + getName() + " is disabled");
        }
        if (!running)
        {
            running = true;
            scan();
        }
    }

    public synchronized void stop()
    {
        running = false;
    }

    public synchronized void oneOffScan(boolean synchronous) throws StateException
    {
        request("scan");
        scan();
    }

    public synchronized void incrementalIndex() throws StateException
    {
        request("incremental-index");
        scan();
    }

    public synchronized void fullIncrementalIndex() throws StateException
    {
        request("full-incremental-index");
        changesetsIndexed = 0;
        scan();
    }

    public synchronized void fullCvsScan() throws StateException
    {
        request("scan-cvs");
        changesetsScanned = 0;
        scan();
    }

    /** Drops what was read and, if the repository runs, reads it all again; a stopped one reads it when started. */
    public synchronized void fullReindex(boolean clone)
    {
        requests.add(clone ? "reindex-source clone" : "reindex-source");
        scanned = false;
        changesetsScanned = 0;
        changesetsIndexed = 0;
        if (running)
        {
            scan();
        }
    }

    public synchronized void requestCrucibleReindex(boolean synchronous) throws StateException
    {
        request("reindex-reviews");
    }

    public synchronized void requestLinecountReindex() throws StateException
    {
        request("reindex-linecount");
    }

    public synchronized void requestCrossRepositoryRescan(boolean rebuild) throws StateException
    {
        request("reindex-search");
    }

    public synchronized void requestChangesetCommentReindex() throws StateException
    {
        request("reindex-discussions");
    }

    public synchronized void rescan(String fromRevision, String toRevision) throws StateException
    {
        request("rescan-metadata " + fromRevision + ".." + toRevision);
    }

    private void request(String command) throws StateException
    {
        if (!running)
        {
            throw new StateException("Repository " + getName() + " is not running");
        }
        requests.add(command);
    }

    private void scan()
    {
        changesetsScanned = changesetCount();
        changesetsIndexed = changesetsScanned;
        scanned = true;
    }

    private int changesetCount()
    {
        Repo content = getContent();
        return content == null ? 0 : content.changesets.size();
    }

    private double percentage(int done, int total)
    {
        if (total == 0)
        {
            return scanned ? 100 : 0;
        }
        return Math.min(100.0, 100.0 * done / total);
    }
}

// Stand-in for the host's RepositoryAdminService.
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.fisheye.spi.admin.data.UpdateOptions;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Preconditions;
import standin.Repos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/** Defines repositories and carries out commands on them; each command takes effect at once. */
public class RepositoryAdminService
{
    private final RepositoryManager repositoryManager;
    private final Repos repos;
    private final RepositoryPermissionService repositoryPermissionService;
    private final SshKeyService sshKeyService;
    private final DefaultRepositoryOptions defaultOptions = new DefaultRepositoryOptions();

    public RepositoryAdminService(RepositoryManager repositoryManager, Repos repos,
                                  RepositoryPermissionService repositoryPermissionService, SshKeyService sshKeyService)
    {
        this.repositoryManager = repositoryManager;
        this.repos = repos;
        this.repositoryPermissionService = repositoryPermissionService;
        this.sshKeyService = sshKeyService;
    }

    public Page<RepositoryData> searchRepositories(RepositorySearchCriteria criteria, PageRequest pageRequest)
    {
        List<RepositoryData> found = new ArrayList<RepositoryData>();
        for (RepositoryHandle handle : repositoryManager.getRepositories())
        {
            RepositoryData data = handle.getCfg().getData();
            if (criteria.matches(data.getType().name, handle.isEnabled(), handle.isRunning()))
            {
                found.add(data);
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    public List<RepositoryData> getRepositories()
    {
        List<RepositoryData> all = new ArrayList<RepositoryData>();
        for (RepositoryHandle handle : repositoryManager.getRepositories())
        {
            all.add(handle.getCfg().getData());
        }
        return all;
    }

    public boolean exists(String name)
    {
        return repositoryManager.getRepository(name) != null;
    }

    public RepositoryData getRepositoryData(String name)
    {
        return handle(name).getCfg().getData();
    }

    /** Defines a repository with empty content; an enabled one starts at once. */
    public synchronized void create(RepositoryData data) throws RepositoryConfigException
    {
        if (exists(data.getName()))
        {
            throw new IllegalStateException("Repository " + data.getName() + " already exists");
        }
        repos.create(data.getName(), data.getType().name);
        RepositoryHandle handle = repositoryManager.add(data);
        if (handle.isEnabled())
        {
            handle.start();
        }
    }

    /** Replaces the definition of the repository of that name; disabling it stops it. */
    public synchronized void update(RepositoryData data) throws RepositoryConfigException
    {
        RepositoryHandle handle = handle(data.getName());
        if (handle.getCfg().getData().getType() != data.getType())
        {
            throw new RepositoryConfigException("The type of repository " + data.getName() + " can not change");
        }
        handle.setData(data);
    }

    public synchronized void delete(String name) throws RepositoryConfigException
    {
        handle(name).stop();
        repositoryManager.remove(name);
        repos.remove(name);
        repositoryPermissionService.removeRepository(name);
        sshKeyService.removeKeys(name);
    }

    public void start(String name) throws RepositoryConfigException
    {
        RepositoryHandle handle = handle(name);
        if (!handle.isEnabled())
        {
            throw new RepositoryStateException("Repository " + name + " is disabled");
        }
        handle.start();
    }

    public void stop(String name)
    {
        handle(name).stop();
    }

    public void enable(String name) throws RepositoryConfigException
    {
        handle(name).getCfg().getData().setEnabled(true);
    }

    public void disable(String name) throws RepositoryConfigException
    {
        RepositoryHandle handle = handle(name);
        handle.stop();
        handle.getCfg().getData().setEnabled(false);
    }

    public boolean isEnabled(String name)
    {
        return handle(name).isEnabled();
    }

    public RepositoryState getState(String name)
    {
        return handle(name).isRunning() ? RepositoryState.RUNNING : RepositoryState.STOPPED;
    }

    public RepositoryIndexer getIndexer(String name)
    {
        RepositoryHandle handle = handle(name);
        return handle.getCfg().getData().getType() == RepositoryData.Type.CVS
                ? new CvsRepositoryIndexer(handle) : new RepositoryIndexer(handle);
    }

    /** Reads the changesets added since the last scan; the repository must be running. */
    public void incrementalIndex(String name, boolean wait) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.incrementalIndex());
    }

    public void fullIncrementalIndex(String name) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.fullIncrementalIndex());
    }

    public void fullReindex(String name, boolean clone) throws TimeoutException, RepositoryConfigException
    {
        handle(name).fullReindex(clone);
    }

    public void reindexReviews(String name) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.requestCrucibleReindex(false));
    }

    public void reindexLineCount(String name) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.requestLinecountReindex());
    }

    public void reindexSearch(String name) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.requestCrossRepositoryRescan(true));
    }

    public void reindexChangesetDiscussion(String name) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.requestChangesetCommentReindex());
    }

    public void rescanMetadata(String name, String fromRevision, String toRevision) throws RepositoryStateException
    {
        whenRunning(name, handle -> handle.rescan(fromRevision, toRevision));
    }

    private interface HandleCommand
    {
        void run(RepositoryHandle handle) throws RepositoryHandle.StateException;
    }

    /** runs a command that needs the repository running */
    private void whenRunning(String name, HandleCommand command) throws RepositoryStateException
    {
        try
        {
            command.run(handle(name));
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new RepositoryStateException(e.getMessage());
        }
    }

    public RepositoryOptions getRepositoryOptions(String name)
    {
        return handle(name).getOptions();
    }

    public DefaultRepositoryOptions getDefaultOptions()
    {
        return defaultOptions;
    }

    public void setUseDefaults(String name, boolean useDefaults) throws RepositoryConfigException
    {
        handle(name).getOptions().setUsingDefaultsPermissions(useDefaults);
    }

    public void setAllowAnonymous(String name, boolean allow) throws RepositoryConfigException
    {
        handle(name).getOptions().setAllowAnon(allow);
    }

    public void setAllowLoggedIn(String name, boolean allow) throws RepositoryConfigException
    {
        handle(name).getOptions().setAllowLoggedUsers(allow);
    }

    public void setDefaultAllowAnonymous(boolean allow) throws RepositoryConfigException
    {
        defaultOptions.setAllowAnon(allow);
    }

    public void setDefaultAllowLoggedIn(boolean allow) throws RepositoryConfigException
    {
        defaultOptions.setAllowLoggedUsers(allow);
    }

    public Page<String> getRequiredGroups(String name, PageRequest pageRequest)
    {
        RepositoryOptions options = handle(name).getOptions();
        synchronized (options)
        {
            return Page.Builder.buildFromAllDataIterable(new ArrayList<String>(options.getRequiredGroups()), pageRequest);
        }
    }

    /** False when the group was already required. */
    public boolean addRequiredGroup(String name, String group) throws RepositoryConfigException
    {
        RepositoryOptions options = handle(name).getOptions();
        Preconditions.checkArgument(group != null, "group name not set");
        synchronized (options)
        {
            return options.getRequiredGroups().add(group);
        }
    }

    /** False when the group was not required. */
    public boolean removeRequiredGroup(String name, String group) throws RepositoryConfigException
    {
        RepositoryOptions options = handle(name).getOptions();
        synchronized (options)
        {
            return group != null && options.getRequiredGroups().remove(group);
        }
    }

    /** null: the server's default update options apply. */
    public void setRepositoryUpdateOptions(String name, UpdateOptions updateOptions) throws RepositoryConfigException
    {
        handle(name).getOptions().setUpdateOptions(updateOptions);
    }

    private RepositoryHandle handle(String name)
    {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null)
        {
            throw new NotFoundException("Repository " + name + " not found");
        }
        return handle;
    }
}

// Stand-in for the host's RepositoryManager.
package com.evbevex.fisheye.config;

import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.evbevex.fisheye.rep.RepositoryHandle;
import standin.Repo;
import standin.Repos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The defined repositories by name. The seed file's repositories are defined, enabled and started from the beginning. */
public class RepositoryManager
{
    private final Repos repos;
    private final Map<String, RepositoryHandle> handles = new TreeMap<String, RepositoryHandle>();

    public RepositoryManager(Repos repos)
    {
        this.repos = repos;
        for (String name : repos.names())
        {
            RepositoryData data = seedData(repos.get(name));
            data.setEnabled(true);
            RepositoryHandle handle = new RepositoryHandle(repos, data);
            handle.start();
            handles.put(name, handle);
        }
    }

    public synchronized RepositoryHandle getRepository(String name)
    {
        return name == null ? null : handles.get(name);
    }

    public synchronized List<RepositoryHandle> getRepositories()
    {
        return new ArrayList<RepositoryHandle>(handles.values());
    }

    public synchronized RepositoryHandle add(RepositoryData data)
    {
        RepositoryHandle handle = new RepositoryHandle(repos, data);
        handles.put(data.getName(), handle);
        return handle;
    }

    public synchronized void remove(String name)
    {
        handles.remove(name);
    }

    private static RepositoryData seedData(Repo repo)
    {
        String location = "seed:" + repo.name;
        if ("cvs".equals(repo.type))
        {
            return new CvsRepositoryData(repo.name, repo.name, location);
        }
        if ("svn".equals(repo.type))
        {
            return new SvnRepositoryData(repo.name, repo.name, location);
        }
        if ("hg".equals(repo.type))
        {
            return new HgRepositoryData(repo.name, repo.name, location);
        }
        if ("p4".equals(repo.type))
        {
            P4RepositoryData p4 = new P4RepositoryData(repo.name, repo.name, "localhost", "//" + repo.name + "/...");
            p4.setPort(1666);
            return p4;
        }
        return new GitRepositoryData(repo.name, repo.name, location);
    }
}

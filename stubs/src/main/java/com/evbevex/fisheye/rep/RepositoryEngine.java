// Stand-in for the host's RepositoryEngine.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.RevisionCache;
import standin.Repo;

public class RepositoryEngine
{
    private final RevisionCache<ChangeSet> revisionCache;

    public RepositoryEngine(Repo repo)
    {
        this.revisionCache = new RevisionCache<ChangeSet>(repo);
    }

    public RevisionCache<ChangeSet> getRevisionCache()
    {
        return revisionCache;
    }
}

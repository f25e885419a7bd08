// Stand-in for the host's CrossRepositorySearcher.
package com.evbevex.fisheye.rep;

import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.web.ChangeSetHolder;
import standin.Repo;

import java.util.ArrayList;
import java.util.List;

public class CrossRepositorySearcher
{
    private final RepositoryManager repositoryManager;
    private final SPIUserUtils spiUserUtils;

    public CrossRepositorySearcher(RepositoryManager repositoryManager, SPIUserUtils spiUserUtils)
    {
        this.repositoryManager = repositoryManager;
        this.spiUserUtils = spiUserUtils;
    }

    /**
     * The newest changesets (at most the params' maxItems) whose comment holds the search text,
     * case-insensitively, in the running repositories the caller may read (and the params name).
     */
    public List<ChangeSetHolder> findRecentChangeSets(ActivityItemSearchParams params, Principal principal)
    {
        String text = params.getCommentSearchText() == null ? "" : params.getCommentSearchText().toLowerCase();
        List<ChangeSetHolder> found = new ArrayList<ChangeSetHolder>();
        for (RepositoryHandle handle : repositoryManager.getRepositories())
        {
            Repo repo = handle.getContent();
            if (!params.isFisheye() || repo == null || !handle.isRunning() || !spiUserUtils.canAccess(repo.name)
                    || (params.getRepositoryConstraints() != null && !params.getRepositoryConstraints().includes(repo.name)))
            {
                continue;
            }
            for (int i = 0; i <= repo.head(); i++)
            {
                Repo.Changeset cs = repo.changeset(i);
                if (cs.comment != null && cs.comment.toLowerCase().contains(text))
                {
                    found.add(new ChangeSetHolder(repo.name, ChangeSet.of(repo, cs)));
                }
            }
        }
        found.sort((a, b) -> b.getChangeset().getDateValue().compareTo(a.getChangeset().getDateValue()));
        return found.size() > params.getMaxItems() ? new ArrayList<ChangeSetHolder>(found.subList(0, params.getMaxItems())) : found;
    }
}

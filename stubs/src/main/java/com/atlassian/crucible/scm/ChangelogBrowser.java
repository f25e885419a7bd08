// Stand-in for the host's ChangelogBrowser.
package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;
import standin.Repo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChangelogBrowser
{
    private final SCMRepository scm;

    public ChangelogBrowser(SCMRepository scm)
    {
        this.scm = scm;
    }

    /**
     * The changesets touching path between from (oldest; null: the first) and to (newest; null:
     * head), newest first, at most max of them (max < 1: all).
     */
    public ChangeSets listChanges(Principal principal, String path, String from, boolean includeFrom,
                                  String to, boolean includeTo, int max)
    {
        Repo repo = scm.getRepo();
        String p = Repo.clean(path);
        int low = from == null ? 0 : scm.requireIndex(from) + (includeFrom ? 0 : 1);
        int high = to == null ? repo.head() : scm.requireIndex(to) - (includeTo ? 0 : 1);
        List<Integer> touching = repo.touching(p, repo.head());
        List<ChangeSet> sets = new ArrayList<ChangeSet>();
        int newest = high;
        int oldest = low;
        for (int i = touching.size() - 1; i >= 0; i--)
        {
            int index = touching.get(i);
            if (index < low || index > high || (max > 0 && sets.size() >= max))
            {
                continue;
            }
            if (sets.isEmpty())
            {
                newest = index;
            }
            oldest = index;
            sets.add(toChangeSet(repo.changeset(index), index));
        }
        boolean newer = !touching.isEmpty() && touching.get(touching.size() - 1) > newest;
        boolean older = !touching.isEmpty() && touching.get(0) < oldest;
        return new ChangeSets(sets, newer, older);
    }

    private ChangeSet toChangeSet(Repo.Changeset cs, int index)
    {
        ChangeSet set = new ChangeSet(cs.id, new Date(cs.date), cs.author, cs.comment);
        for (Repo.Change change : cs.changes)
        {
            set.add(new RevisionKey(change.path, cs.id), new RevisionData(scm.fileDetails(change.path, index)));
        }
        return set;
    }

    public static class ChangeSets
    {
        private final List<ChangeSet> changeSets;
        private final boolean newerChangeSetsExist;
        private final boolean olderChangeSetsExist;

        public ChangeSets(List<ChangeSet> changeSets, boolean newerChangeSetsExist, boolean olderChangeSetsExist)
        {
            this.changeSets = changeSets;
            this.newerChangeSetsExist = newerChangeSetsExist;
            this.olderChangeSetsExist = olderChangeSetsExist;
        }

        public List<ChangeSet> getChangeSets()
        {
            return changeSets;
        }

        public boolean isNewerChangeSetsExist()
        {
            return newerChangeSetsExist;
        }

        public boolean isOlderChangeSetsExist()
        {
            return olderChangeSetsExist;
        }
    }
}

// Stand-in for the host's P4ChangeSet.
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.rep.ChangeSet;
import standin.Repo;

import java.util.Collections;
import java.util.List;

public class P4ChangeSet extends ChangeSet
{
    public P4ChangeSet(Repo.Changeset changeset)
    {
        super(changeset);
    }

    /** The jobs this changeset fixes: the seed names none. */
    public List<String> getFixes()
    {
        return Collections.emptyList();
    }
}

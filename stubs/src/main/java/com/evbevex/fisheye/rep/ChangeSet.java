// Stand-in for the host's ChangeSet (a changeset of the repository engine).
package com.evbevex.fisheye.rep;

import standin.Repo;

import java.util.Date;
import java.util.List;

public class ChangeSet
{
    private final Repo.Changeset changeset;

    public ChangeSet(Repo.Changeset changeset)
    {
        this.changeset = changeset;
    }

    public static ChangeSet of(Repo repo, Repo.Changeset changeset)
    {
        return "p4".equals(repo.type) ? new com.evbevex.fisheye.perforce.P4ChangeSet(changeset) : new ChangeSet(changeset);
    }

    public String getId()
    {
        return changeset.id;
    }

    public String getDisplayId()
    {
        return changeset.id;
    }

    public Date getDateValue()
    {
        return new Date(changeset.date);
    }

    public String getBranch()
    {
        return changeset.branch;
    }

    public String getAuthor()
    {
        return changeset.author;
    }

    public String getComment()
    {
        return changeset.comment;
    }

    public int getRevisionInfosCount()
    {
        return changeset.changes.size();
    }

    /** Stand-in's own: the files this changeset adds, changes or deletes. */
    public List<Repo.Change> getChanges()
    {
        return changeset.changes;
    }
}

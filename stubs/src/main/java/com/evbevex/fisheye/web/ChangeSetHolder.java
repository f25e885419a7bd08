// Stand-in for the host's ChangeSetHolder.
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.ChangeSet;

public class ChangeSetHolder
{
    private final Context context;
    private final ChangeSet changeset;

    public ChangeSetHolder(String repoName, ChangeSet changeset)
    {
        this.context = new Context(repoName);
        this.changeset = changeset;
    }

    public Context getContext()
    {
        return context;
    }

    public ChangeSet getChangeset()
    {
        return changeset;
    }

    public static class Context
    {
        private final String repoName;

        public Context(String repoName)
        {
            this.repoName = repoName;
        }

        public String getRepoName()
        {
            return repoName;
        }
    }
}

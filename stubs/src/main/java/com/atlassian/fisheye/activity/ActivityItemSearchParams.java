// Stand-in for the host's ActivityItemSearchParams.
package com.atlassian.fisheye.activity;

import java.util.TimeZone;

public class ActivityItemSearchParams
{
    private final String commentSearchText;
    private final boolean fisheye;
    private final boolean crucible;
    private final int maxItems;
    private final TimeZone timeZone;
    private final RepositoryConstraints repositoryConstraints;

    private ActivityItemSearchParams(Builder builder)
    {
        this.commentSearchText = builder.commentSearchText;
        this.fisheye = builder.fisheye;
        this.crucible = builder.crucible;
        this.maxItems = builder.maxItems;
        this.timeZone = builder.timeZone;
        this.repositoryConstraints = builder.repositoryConstraints;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getCommentSearchText()
    {
        return commentSearchText;
    }

    public boolean isFisheye()
    {
        return fisheye;
    }

    public int getMaxItems()
    {
        return maxItems;
    }

    /** null: every repository */
    public RepositoryConstraints getRepositoryConstraints()
    {
        return repositoryConstraints;
    }

    public static class Builder
    {
        private String commentSearchText;
        private boolean fisheye = true;
        private boolean crucible = true;
        private int maxItems;
        private TimeZone timeZone;
        private RepositoryConstraints repositoryConstraints;

        public Builder setCommentSearchText(String commentSearchText)
        {
            this.commentSearchText = commentSearchText;
            return this;
        }

        public Builder includeFisheye()
        {
            this.fisheye = true;
            return this;
        }

        public Builder excludeCrucible()
        {
            this.crucible = false;
            return this;
        }

        public Builder maxItems(int maxItems)
        {
            this.maxItems = maxItems;
            return this;
        }

        public Builder timeZone(TimeZone timeZone)
        {
            this.timeZone = timeZone;
            return this;
        }

        public Builder crossRepositoryConstraint(RepositoryConstraints repositoryConstraints)
        {
            this.repositoryConstraints = repositoryConstraints;
            return this;
        }

        public ActivityItemSearchParams build()
        {
            return new ActivityItemSearchParams(this);
        }
    }
}

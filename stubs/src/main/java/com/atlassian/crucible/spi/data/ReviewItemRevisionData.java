// Stand-in for the host's ReviewItemRevisionData.
package com.atlassian.crucible.spi.data;

public class ReviewItemRevisionData
{
    private String path;
    private String revision;
    private String commitType;

    public ReviewItemRevisionData()
    {
    }

    public ReviewItemRevisionData(String path, String revision, String commitType)
    {
        this.path = path;
        this.revision = revision;
        this.commitType = commitType;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getRevision()
    {
        return revision;
    }

    public void setRevision(String revision)
    {
        this.revision = revision;
    }

    public String getCommitType()
    {
        return commitType;
    }

    public void setCommitType(String commitType)
    {
        this.commitType = commitType;
    }
}

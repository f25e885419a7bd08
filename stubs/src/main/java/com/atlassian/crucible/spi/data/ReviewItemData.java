// Stand-in for the host's ReviewItemData.
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReviewItemData
{
    private PermId<ReviewItemData> permId;
    private String repositoryName;
    private String fromPath;
    private String fromRevision;
    private String toPath;
    private String toRevision;
    private String fileType;
    private String commitType;
    private String authorName;
    private Date commitDate;
    private List<ReviewItemRevisionData> expandedRevisions = new ArrayList<ReviewItemRevisionData>();

    public ReviewItemData()
    {
    }

    public ReviewItemData(ReviewItemData that)
    {
        this.permId = that.permId;
        this.repositoryName = that.repositoryName;
        this.fromPath = that.fromPath;
        this.fromRevision = that.fromRevision;
        this.toPath = that.toPath;
        this.toRevision = that.toRevision;
        this.fileType = that.fileType;
        this.commitType = that.commitType;
        this.authorName = that.authorName;
        this.commitDate = that.commitDate;
        this.expandedRevisions = that.expandedRevisions;
    }

    public PermId<ReviewItemData> getPermId()
    {
        return permId;
    }

    public void setPermId(PermId<ReviewItemData> permId)
    {
        this.permId = permId;
    }

    public String getRepositoryName()
    {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName)
    {
        this.repositoryName = repositoryName;
    }

    public String getFromPath()
    {
        return fromPath;
    }

    public void setFromPath(String fromPath)
    {
        this.fromPath = fromPath;
    }

    public String getFromRevision()
    {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision)
    {
        this.fromRevision = fromRevision;
    }

    public String getToPath()
    {
        return toPath;
    }

    public void setToPath(String toPath)
    {
        this.toPath = toPath;
    }

    public String getToRevision()
    {
        return toRevision;
    }

    public void setToRevision(String toRevision)
    {
        this.toRevision = toRevision;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public String getCommitType()
    {
        return commitType;
    }

    public void setCommitType(String commitType)
    {
        this.commitType = commitType;
    }

    public String getAuthorName()
    {
        return authorName;
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    public Date getCommitDate()
    {
        return commitDate;
    }

    public void setCommitDate(Date commitDate)
    {
        this.commitDate = commitDate;
    }

    public List<ReviewItemRevisionData> getExpandedRevisions()
    {
        return expandedRevisions;
    }

    public void setExpandedRevisions(List<ReviewItemRevisionData> expandedRevisions)
    {
        this.expandedRevisions = expandedRevisions;
    }
}

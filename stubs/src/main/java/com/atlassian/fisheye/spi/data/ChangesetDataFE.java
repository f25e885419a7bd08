// Stand-in for the host's ChangesetDataFE.
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChangesetDataFE
{
    private String repositoryName;
    private String csid;
    private String displayId;
    private Date date;
    private Set<String> branches;
    private String author;
    private String comment;
    private final List<FileRevisionKeyData> fileRevisions = new ArrayList<FileRevisionKeyData>();
    private int fileRevisionCount;
    private final List<FileRevisionData> fileRevisionsData = new ArrayList<FileRevisionData>();
    private List<String> p4JobIds;

    public static ChangesetDataFEBuilder newBuilder()
    {
        return new ChangesetDataFEBuilder();
    }

    public String getRepositoryName()
    {
        return repositoryName;
    }

    public String getCsid()
    {
        return csid;
    }

    public String getDisplayId()
    {
        return displayId;
    }

    public Date getDate()
    {
        return date;
    }

    public Set<String> getBranches()
    {
        return branches;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getComment()
    {
        return comment;
    }

    public List<FileRevisionKeyData> getFileRevisions()
    {
        return fileRevisions;
    }

    public int getFileRevisionCount()
    {
        return fileRevisionCount;
    }

    public List<String> getP4JobIds()
    {
        return p4JobIds;
    }

    public static class ChangesetDataFEBuilder
    {
        private final ChangesetDataFE data = new ChangesetDataFE();

        public ChangesetDataFEBuilder setRepositoryName(String repositoryName)
        {
            data.repositoryName = repositoryName;
            return this;
        }

        public ChangesetDataFEBuilder setCsid(String csid)
        {
            data.csid = csid;
            return this;
        }

        public ChangesetDataFEBuilder setDisplayId(String displayId)
        {
            data.displayId = displayId;
            return this;
        }

        public ChangesetDataFEBuilder setDate(Date date)
        {
            data.date = date;
            return this;
        }

        public ChangesetDataFEBuilder setBranches(Set<String> branches)
        {
            data.branches = branches;
            return this;
        }

        public ChangesetDataFEBuilder setAuthor(String author)
        {
            data.author = author;
            return this;
        }

        public ChangesetDataFEBuilder setComment(String comment)
        {
            data.comment = comment;
            return this;
        }

        public ChangesetDataFEBuilder setFileRevisions(Iterator<FileRevisionKeyData> fileRevisions, int count)
        {
            while (fileRevisions.hasNext())
            {
                data.fileRevisions.add(fileRevisions.next());
            }
            data.fileRevisionCount = count;
            return this;
        }

        public ChangesetDataFEBuilder setFileRevisionsData(Iterator<FileRevisionData> fileRevisionsData)
        {
            while (fileRevisionsData.hasNext())
            {
                data.fileRevisionsData.add(fileRevisionsData.next());
            }
            return this;
        }

        public ChangesetDataFEBuilder setP4JobIds(List<String> p4JobIds)
        {
            data.p4JobIds = p4JobIds;
            return this;
        }

        public ChangesetDataFE build()
        {
            return data;
        }
    }
}

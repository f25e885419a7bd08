// Stand-in for the host's ChangeSet.
package com.atlassian.crucible.scm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChangeSet
{
    private final String csid;
    private final Date date;
    private final String author;
    private final String comment;
    private final Map<RevisionKey, RevisionData> revisions = new LinkedHashMap<RevisionKey, RevisionData>();

    public ChangeSet(String csid, Date date, String author, String comment)
    {
        this.csid = csid;
        this.date = date;
        this.author = author;
        this.comment = comment;
    }

    public void add(RevisionKey key, RevisionData data)
    {
        revisions.put(key, data);
    }

    public String getCsid()
    {
        return csid;
    }

    public Date getDate()
    {
        return date;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getComment()
    {
        return comment;
    }

    public List<RevisionKey> getRevisions()
    {
        return new ArrayList<RevisionKey>(revisions.keySet());
    }

    public RevisionData getMaybeDetails(RevisionKey key)
    {
        RevisionData data = revisions.get(key);
        return data == null ? new RevisionData() : data;
    }
}

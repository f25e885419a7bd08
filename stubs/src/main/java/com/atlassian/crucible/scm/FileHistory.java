// Stand-in for the host's FileHistory.
package com.atlassian.crucible.scm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileHistory
{
    private final String displayPath;
    private final Map<RevisionKey, RevisionData> revisions = new LinkedHashMap<RevisionKey, RevisionData>();

    public FileHistory(String displayPath)
    {
        this.displayPath = displayPath;
    }

    public void add(RevisionKey key, RevisionData data)
    {
        revisions.put(key, data);
    }

    public String getDisplayPath()
    {
        return displayPath;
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

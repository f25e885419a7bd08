// Stand-in for the host's IndexingStatus.
package com.atlassian.fisheye.spi.admin.data;

import java.util.ArrayList;
import java.util.List;

public class IndexingStatus
{
    private final int changesetsScanned;
    private final int changesetsIndexed;
    private final int changesetsInRepository;
    private final List<String> requests;

    public IndexingStatus(int changesetsScanned, int changesetsIndexed, int changesetsInRepository, List<String> requests)
    {
        this.changesetsScanned = changesetsScanned;
        this.changesetsIndexed = changesetsIndexed;
        this.changesetsInRepository = changesetsInRepository;
        this.requests = new ArrayList<String>(requests);
    }

    public int getChangesetsScanned()
    {
        return changesetsScanned;
    }

    public int getChangesetsIndexed()
    {
        return changesetsIndexed;
    }

    public int getChangesetsInRepository()
    {
        return changesetsInRepository;
    }

    /** The commands carried out on the repository since it was defined, oldest first. */
    public List<String> getRequests()
    {
        return requests;
    }
}

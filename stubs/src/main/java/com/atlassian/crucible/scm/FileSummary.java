// Stand-in for the host's FileSummary.
package com.atlassian.crucible.scm;

public class FileSummary
{
    private final RevisionKey headRevision;
    private final RevisionData headDetail;

    public FileSummary(RevisionKey headRevision, RevisionData headDetail)
    {
        this.headRevision = headRevision;
        this.headDetail = headDetail;
    }

    public RevisionKey getHeadRevision()
    {
        return headRevision;
    }

    public RevisionData getHeadMaybeDetail()
    {
        return headDetail;
    }
}

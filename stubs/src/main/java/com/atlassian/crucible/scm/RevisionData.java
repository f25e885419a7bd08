// Stand-in for the host's RevisionData.
package com.atlassian.crucible.scm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RevisionData
{
    private final Map<String, String> details;

    public RevisionData()
    {
        this(new LinkedHashMap<String, String>());
    }

    public RevisionData(Map<String, String> details)
    {
        this.details = details;
    }

    public Map<String, String> getDetails()
    {
        return details;
    }
}

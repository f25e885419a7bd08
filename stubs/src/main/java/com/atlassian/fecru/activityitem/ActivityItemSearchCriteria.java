// Stand-in for the host's ActivityItemSearchCriteria.
package com.atlassian.fecru.activityitem;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ActivityItemSearchCriteria
{
    private final String permId;
    private final List<ActivityItemDataService.Type> types = new ArrayList<ActivityItemDataService.Type>();
    private ZonedDateTime createdAfter;

    private ActivityItemSearchCriteria(String permId)
    {
        this.permId = permId;
    }

    public static ActivityItemSearchCriteria create(String permId)
    {
        return new ActivityItemSearchCriteria(permId);
    }

    /** only items of these types; none given: every type */
    public ActivityItemSearchCriteria types(List<ActivityItemDataService.Type> types)
    {
        if (types != null)
        {
            this.types.addAll(types);
        }
        return this;
    }

    /** only items made after this time; null: no bound */
    public ActivityItemSearchCriteria createdAfter(ZonedDateTime createdAfter)
    {
        this.createdAfter = createdAfter;
        return this;
    }

    public String getPermId()
    {
        return permId;
    }

    public List<ActivityItemDataService.Type> getTypes()
    {
        return types;
    }

    public ZonedDateTime getCreatedAfter()
    {
        return createdAfter;
    }
}

// Stand-in for the host's ActivityItemDataService.
package com.atlassian.fecru.activityitem;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;

import java.util.ArrayList;
import java.util.List;

/** Reads what the review service recorded as it happened. */
public class ActivityItemDataService
{
    public enum Type
    {
        REVIEW_CREATED, STATE_CHANGED, REVIEWER_ADDED, REVIEWER_REMOVED, REVIEWER_COMPLETED, REVIEWER_UNCOMPLETED,
        COMMENT_ADDED
    }

    private final ReviewService reviewService;

    public ActivityItemDataService(ReviewService reviewService)
    {
        this.reviewService = reviewService;
    }

    public Page<ActivityItemData> list(ActivityItemSearchCriteria criteria, PageRequest pageRequest)
    {
        List<ActivityItemData> found = new ArrayList<ActivityItemData>();
        for (ActivityItemData item : reviewService.activity(new PermId<ReviewData>(criteria.getPermId())))
        {
            if ((criteria.getTypes().isEmpty() || criteria.getTypes().contains(item.type))
                    && (criteria.getCreatedAfter() == null || item.getCreatedAt().isAfter(criteria.getCreatedAfter())))
            {
                found.add(item);
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }
}

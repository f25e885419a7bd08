// Stand-in for the host's ReviewerSearchService.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.GroupMembershipManager;
import com.evbevex.fisheye.user.GroupSearchCriteria;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.UserSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/** Users and groups of the stand-in that may be asked to review. */
public class ReviewerSearchService
{
    private static final PageRequest ALL = PageRequest.create(0, Integer.MAX_VALUE);

    private final ReviewService reviewService;
    private final UserManager userManager;
    private final GroupMembershipManager groupMembershipManager;

    public ReviewerSearchService(ReviewService reviewService, UserManager userManager,
                                 GroupMembershipManager groupMembershipManager)
    {
        this.reviewService = reviewService;
        this.userManager = userManager;
        this.groupMembershipManager = groupMembershipManager;
    }

    /** users whose name or display name, and groups whose name, hold the query (ignoring case); users first */
    public Page<ReviewerSearchResult> searchReviewers(PermId<?> reviewId, String query, PageRequest pageRequest,
                                                      boolean includeUsers, boolean includeGroups)
    {
        reviewService.getReview(new PermId<ReviewData>(reviewId.getId()));
        String q = query == null ? "" : query.toLowerCase();
        List<ReviewerSearchResult> found = new ArrayList<ReviewerSearchResult>();
        if (includeUsers)
        {
            for (FecruUser user : userManager.searchUsers(UserSearchCriteria.create(), ALL).getValues())
            {
                if (user.getUsername().toLowerCase().contains(q)
                        || user.getDisplayName() != null && user.getDisplayName().toLowerCase().contains(q))
                {
                    found.add(new ReviewerSearchResult(toResult(user)));
                }
            }
        }
        if (includeGroups)
        {
            for (GroupInfo group : userManager.searchGroups(GroupSearchCriteria.create().namePart(query), ALL).getValues())
            {
                found.add(new ReviewerSearchResult(new ReviewerSearchResult.GroupResult(group.getName())));
            }
        }
        return Page.Builder.buildFromAllDataIterable(found, pageRequest);
    }

    public Page<ReviewerSearchResult.UserResult> getGroupMembersAllowedForReview(PermId<?> reviewId, String groupName,
                                                                                 PageRequest pageRequest)
    {
        reviewService.getReview(new PermId<ReviewData>(reviewId.getId()));
        if (!userManager.getGroupInfo(GroupName.create(groupName)).isPresent())
        {
            throw new NotFoundException("No such group: " + groupName);
        }
        return groupMembershipManager.getUsersInGroup(GroupName.create(groupName), pageRequest).transform(this::toResult);
    }

    /** the id is the user's place among all users, sorted by name, from 1 */
    private ReviewerSearchResult.UserResult toResult(FecruUser user)
    {
        int id = 1;
        for (FecruUser other : userManager.searchUsers(UserSearchCriteria.create(), ALL).getValues())
        {
            if (other.getUsername().equals(user.getUsername()))
            {
                break;
            }
            id++;
        }
        return new ReviewerSearchResult.UserResult(id, user.getUsername(), user.getDisplayName(), null);
    }
}

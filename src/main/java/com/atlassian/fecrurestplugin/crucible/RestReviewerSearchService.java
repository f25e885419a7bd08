/*
 * Serves reviewer lookup for a review as JSON: a search for users and groups matching a query, and
 * a paged list of a group's members allowed for the review. Both endpoints wrap the review id in a
 * PermId, call ReviewerSearchService, and map every service-layer result through transform into
 * the nested types here. The response therefore carries only ids, names, display names and avatar
 * URLs rather than service objects.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.services.ReviewerSearchService;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.sun.jersey.spi.resource.Singleton;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/rest-service/reviewer-search")
@Consumes("application/json")
@Produces(value="application/json")
@Singleton
@Scanned
public class RestReviewerSearchService {

    private ReviewerSearchService reviewerSearchService;

    @Autowired
    public RestReviewerSearchService(final @ComponentImport ReviewerSearchService reviewerSearchService) {
        this.reviewerSearchService = reviewerSearchService;
    }

    /**
     * Always requests the first page (start 0) with limit results, 25 by default. includeUsers and
     * includeGroups default to true, so both kinds are searched unless a caller turns one off.
     */
    @Path("{reviewId}/search")
    @GET
    public PageData<ReviewerSearchResult> searchReviewersForProject(@PathParam("reviewId") final String reviewId,
                                                                    @QueryParam("q") final String query,
                                                                    @DefaultValue("true")
                                                                    @QueryParam("includeUsers") final boolean includeUsers,
                                                                    @DefaultValue("true")
                                                                    @QueryParam("includeGroups") final boolean includeGroups,
                                                                    @DefaultValue("25") @QueryParam("limit") final int limit) {
        return PageData.create(reviewerSearchService.searchReviewers(
                new PermId(reviewId),
                query,
                PageRequest.create(0,
                        limit),
                includeUsers,
                includeGroups)
                .transform(serviceResult -> buildSearchResultFromServiceLayer(serviceResult)));
    }

    /**
     * The groupName template .+ takes one or more characters, slashes included, so group names
     * containing a slash still reach this method. Paging defaults to start 0 and 50 per page.
     */
    @Path("{reviewId}/group-members/{groupName:.+}")
    @GET
    public PageData<UserResult> getMembersForGroup(@PathParam("reviewId") final String reviewId,
                                                   @PathParam("groupName") final String groupName,
                                                   @DefaultValue("0")
                                                   @QueryParam("start") final int start,
                                                   @DefaultValue("50")
                                                   @QueryParam("limit") final int limit) {
        Page<com.atlassian.crucible.spi.services.ReviewerSearchResult.UserResult> userDataList
                = reviewerSearchService.getGroupMembersAllowedForReview(
                new PermId(reviewId),
                groupName,
                PageRequest.create(start, limit));

        return PageData.create(userDataList.transform(this::buildUserResultFromServiceLayer));
    }

    /**
     * A null service user maps to null, so the user field of a search result stays null when the
     * service gave none.
     */
    private UserResult buildUserResultFromServiceLayer(final com.atlassian.crucible.spi.services.ReviewerSearchResult.UserResult userResult) {
        if (userResult == null) {
            return null;
        }
        return new UserResult(
                userResult.getId(),
                userResult.getUserName(),
                userResult.getDisplayName(),
                userResult.getAvatarImageUrl()
        );
    }

    /**
     * Same null rule for groups; only the group name is carried over.
     */
    private GroupResult buildGroupResultFromServiceLayer(final com.atlassian.crucible.spi.services.ReviewerSearchResult.GroupResult groupResult) {
        if (groupResult == null) {
            return null;
        }
        return new GroupResult(groupResult.getName());
    }

    /**
     * The type is mapped by constant name, so the service enum's constants must be named USER or
     * GROUP, otherwise valueOf throws IllegalArgumentException. Both user and group are converted,
     * and whichever the service left null stays null.
     */
    private ReviewerSearchResult buildSearchResultFromServiceLayer(final com.atlassian.crucible.spi.services.ReviewerSearchResult reviewerSearchResult) {
        ReviewerSearchResult searchResult = new ReviewerSearchResult(
                SearchResultType.valueOf(reviewerSearchResult.getType().name()),
                buildUserResultFromServiceLayer(reviewerSearchResult.getUser()),
                buildGroupResultFromServiceLayer(reviewerSearchResult.getGroup()));
        return searchResult;
    }

    /**
     * Constant names must match the service-layer type names, because
     * buildSearchResultFromServiceLayer maps between them with valueOf.
     */
    public enum SearchResultType {
        USER, GROUP
    }

    /**
     * Field access makes the public fields themselves the serialized form, and unknown JSON
     * properties are ignored when reading. The id is the service user's numeric id.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserResult implements Serializable {

        public String name;

        public String displayName;

        public String avatarImageUrl;

        public int id;

        public UserResult(int id, String name, String displayName, String avatarImageUrl) {
            this.id = id;
            this.name = name;
            this.displayName = displayName;
            this.avatarImageUrl = avatarImageUrl;
        }
    }

    /**
     * Same serialization settings as UserResult, holding only the group name.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GroupResult implements Serializable {

        public String name;

        public GroupResult(String name) {
            this.name = name;
        }
    }

    /**
     * One search hit: the type says which kind it is, and user or group holds the converted
     * service data.
     */
    @XmlRootElement
    public static class ReviewerSearchResult {

        public SearchResultType type;

        public UserResult user;

        public GroupResult group;

        public ReviewerSearchResult(SearchResultType type, UserResult user, GroupResult group) {
            this.group = group;
            this.type = type;
            this.user = user;
        }
    }
}

package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentDataImpl;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.CrucibleRevisionData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.GeneralComments;
import com.atlassian.crucible.spi.data.PatchGroupData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewItems;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.data.Transitions;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedComments;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.atlassian.crucible.spi.rpc.DatabaseConditionalGet;
import com.atlassian.crucible.spi.rpc.FileDataImpl;
import com.atlassian.crucible.spi.services.AuthorizationException;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.PatchAnchorFailedException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecrurestplugin.crucible.data.RestFisheyeReviewItemData;
import com.atlassian.fecrurestplugin.crucible.data.Reviews;
import com.atlassian.fecrurestplugin.util.ImmutableConditionalGet;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Strings;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.atlassian.fecrurestplugin.util.ConditionalGetUtil.doConditionalGet;

/**
 * One instance serves every request and accepts and produces both XML and JSON. Calls without a
 * logged-in user are not turned away at this level.
 */
@Path("/rest-service/reviews-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Singleton
@AnonymousAllowed
public class RestReviewService
{
    // Because the resource is a singleton, the container injects these context fields as proxies
    // that resolve to the request being handled, rather than to one fixed request.
    @Context
    private Request request;
    
    @Context
    private UriInfo uriInfo;

    // Wrapper for the "details" endpoints. Every element must really be a DetailedReviewData.
    @XmlRootElement
    public static class DetailedReviews
    {
        public List<DetailedReviewData> detailedReviewData = new ArrayList<DetailedReviewData>();
        
        public DetailedReviews()
        {
        }
        
        /**
         * Expects a list fetched with detailed set to true. Any plain ReviewData in the list fails
         * the cast with a ClassCastException.
         */
        public DetailedReviews(List<ReviewData> allReviews)
        {
            for (ReviewData review : allReviews)
            {
                detailedReviewData.add((DetailedReviewData) review);
            }
        }
    }
    
    @XmlRootElement
    public static class Changesets
    {
        /**
         * Stays null when built by the no-argument constructor, so an unmarshalled request body
         * without changeset elements leaves this null.
         */
        public List<ChangesetData> changesetData = null;
        public String repository;

        public Changesets()
        {}

        /**
         * Copies the given list into a new one, so later changes to the caller's list are not seen
         * here.
         */
        public Changesets(List<ChangesetData> changesets, String repository)
        {
            this.repository = repository;
            changesetData = new ArrayList<ChangesetData>();
            for (ChangesetData changeset : changesets)
                changesetData.add(changeset);
        }
    }

    // Holds the caller's list as given; it is not copied.
    @XmlRootElement
    public static class Metrics 
    {
    	public List<CustomFieldDefData> metricsData = null;

        public  Metrics ()
        {}

        public Metrics (List<CustomFieldDefData> allMetrics)
        {
        	this.metricsData = allMetrics;
        }
    	
    }
    
    // Request body for creating a review. validateCreateReviewArgs enforces which combinations of
    // fields are allowed.
    @XmlRootElement
    public static class CreateReview
    {
        // one or the other of these is required
        public ReviewData reviewData;
        public DetailedReviewData detailedReviewData;

        /**
         * Only applied on the non-snippet path, after the review exists.
         */
        public String patch;
        
        /**
         * Only read together with patch; it is ignored when no patch is sent.
         */
        public AnchorData anchor;

        // Can be used for snippet reviews
        public String snippet;
        public String snippetFilename;

        public Changesets changesets;
    }
    

    @XmlRootElement
    public static class CloseReviewSummary
    {
        public String summary;
    }

    @XmlRootElement
    public static class AddChangeset
    {
        public String repository;
        public Changesets changesets;
    }

    @XmlRootElement
    public static class AddPatch
    {
        public String patch;
        public AnchorData anchor;
        public String source;
    }

    @XmlRootElement(name = "revisions")
    public static class Revisions
    {
        public List<CrucibleRevisionData> revisionData = new ArrayList<CrucibleRevisionData>();

        public Revisions()
        {}

        public Revisions(List<CrucibleRevisionData> revisionData)
        {
            this.revisionData = revisionData;
        }
    }
    
    @XmlRootElement(name = "patchGroups")
    public static class PatchGroups
    {
        /**
         * Each entry is written as its own "patchGroup" element.
         */
        @XmlElement(name = "patchGroup")
        public List<PatchGroupData> patchGroups = new ArrayList<PatchGroupData>();

        public PatchGroups()
        {
        }

        public PatchGroups(List<PatchGroupData> patchGroups)
        {
            this.patchGroups = patchGroups;
        }
    }

    @XmlRootElement(name = "reminder-result")
    public static class ReminderResult
    {
        /**
         * Serialised as a "recipients" element wrapping one "recipient" element per user.
         */
        @XmlElementWrapper(name = "recipients")
        @XmlElement(name = "recipient")
        public List<UserData> recipients;

        public ReminderResult()
        {}

        public ReminderResult(List<UserData> recipientsUserData)
        {
            this.recipients = recipientsUserData;
        }
    }

    @XmlRootElement
    public static class RemindMessage
    {
        @XmlElement
        public String message;
        @XmlElement
        public List<String> recipients;

        public RemindMessage(String message, List<String> recipients)
        {
            this.message = message;
            this.recipients = recipients;
        }

        /**
         * No-argument constructor used for unmarshalling; both fields start as null.
         */
        public RemindMessage()
        {
            this(null, null);
        }
    }

    private final ReviewService reviewService;
    private final EffectiveUserProvider effectiveUserProvider;

    @Autowired
    public RestReviewService(ReviewService reviewService, EffectiveUserProvider effectiveUserProvider)
    {
        this.reviewService = reviewService;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    /**
     * Get a list of reviews in some states or all reviews for the current user
     * @param states Optional list of states separated by commas used to limit results
     * @return XML representation of a list of reviews
     */
    @GET
    public Response getAllReviews(@QueryParam("state") final String states)
            throws Exception
    {

        return doConditionalGet(request, new DatabaseConditionalGet<Reviews>()
        {
            public Reviews doGet()
            {
                return new Reviews(getReviewData(states, false));
            }
        });
    }

    @GET
    @Path("versionInfo")
    public Response getVersionInfo()
        throws Exception
    {
        return doConditionalGet(request, new ImmutableConditionalGet<VersionInfo>()
        {
            public VersionInfo doGet()
            {
                return reviewService.getVersionInfo();
            }
        });
    }

    /**
     * Gets a list of reviews complete with details in some states or all for the current user
     *
     * See {@link RestReviewService#getAllReviews(String)} for more details
     */
    @GET
    @Path("details")
    public Response getAllDetailedReviews(@QueryParam("state") final String states)
    throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<DetailedReviews>() {
            public DetailedReviews doGet()
            {
                return new DetailedReviews(getReviewData(states, true));
            }
        });
    }

    // A null or empty states string returns all reviews. Otherwise only reviews in the listed
    // states are returned.
    private List<ReviewData> getReviewData(String states, boolean detailed)
    {
        List<ReviewData> reviews;
        if (!StringUtils.isEmpty(states))
        {
            List<ReviewData.State> stateEnums = new ArrayList<ReviewData.State>();
            // split drops trailing empty strings, so "Review," yields one name. A leading comma
            // still yields an empty name, and that name fails valueOf.
            String[] stateNames = states.split(",");
            for (String s : stateNames)
            {
                // Each name is trimmed, so " Review" matches. Matching is case-sensitive, and an
                // unknown name throws IllegalArgumentException.
                stateEnums.add(ReviewData.State.valueOf(s.trim()));
            }
            reviews = reviewService.getReviewsInStates(stateEnums.toArray(new ReviewData.State[stateEnums.size()]), detailed);
        }
        else
        {
            reviews = reviewService.getAllReviews(detailed);
        }
        return reviews;
    }

    /**
     * Get a list of reviews that meet a specified filter name that is defined in the UI
     * @param filter The name of the filter to filter by
     * @return XML representation of a list of reviews
     */
    @GET
    @Path("filter/{filter}")
    public Response getFilteredReviewsForUser(@PathParam("filter") final String filter)
            throws Exception
    {
        if (filter == null)
            throw new IllegalArgumentException("Must provide a filter");

        return doConditionalGet(request, new DatabaseConditionalGet<Reviews>()
        {
            public Reviews doGet()
            {
                List<ReviewData> reviews = reviewService.getFilteredReviews(filter, false);
                return new Reviews(reviews);
            }
        });
    }

    /**
     * Get a list of detailed reviews that meet a specified filter name that is defined in the UI
     * @param filter The name of the filter to filter by
     * @return XML representation of a list of detailed reviews
     */
    @GET
    @Path("filter/{filter}/details")
    public Response getDetailedFilteredReviewsForUser(@PathParam("filter") final String filter)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<DetailedReviews>() {
            public DetailedReviews doGet()
            {
                List<ReviewData> reviews = reviewService.getFilteredReviews(filter, true);
                return new DetailedReviews(reviews);
            }
        });
    }

    /**
     * Get a list of reviews that meet a specified custom filter
     * @param title The title for the filter
     * @param author The PermaID of an author for the transaction
     * @param moderator The PermaID of a moderator for the transaction
     * @param creator The PermaID of a creator for the transaction
     * @param states Optional list of states separated by commas used to limit the review states
     * @param reviewer The PermaID of a reviewer for the transaction
     * @param orRoles If true applies a Or relationship for the roles
     * @param complete Used if filtering by completion of a single reviewer
     * @param allReviewersComplete if filtering for previous completion states
     * @param project The key of the project in which the review has been created
     * @param fromDate Start date filter represents the number of milli seconds since the UNIX epoch time
     * @param toDate End date filter represents the number of milli seconds since the UNIX epoch time
     */
    @GET
    @Path("filter")
    public Response getCustomFilterReviews(@QueryParam("title") final String title,
                                           @QueryParam("author") final String author,
                                           @QueryParam("moderator") final String moderator,
                                           @QueryParam("creator") final String creator,
                                           @QueryParam("states") final String states,
                                           @QueryParam("reviewer") final String reviewer,
                                           @QueryParam("orRoles") final boolean orRoles,
                                           @QueryParam("complete") final Boolean complete,
                                           @QueryParam("allReviewersComplete") final Boolean allReviewersComplete,
                                           @QueryParam("project") final String project,
                                           @QueryParam("fromDate") final long fromDate,
                                           @QueryParam("toDate") final long toDate)
            throws Exception
    {

        return doConditionalGet(request, new DatabaseConditionalGet<Reviews>()
        {
            public Reviews doGet()
            {
                // When the query parameter is absent, primitive orRoles becomes false and fromDate
                // and toDate become 0. The Boolean parameters complete and allReviewersComplete
                // become null.
                CustomFilterData filter = new CustomFilterData(title, states, author,
                        moderator, creator, reviewer, orRoles, complete, allReviewersComplete, project,
                        fromDate, toDate);
                List<ReviewData> reviews = reviewService.getCustomFilterReviews(filter, false);
                return new Reviews(reviews);
            }
        });
    }

    // Same search as the GET form, but the filter comes from the request body and the result is
    // returned directly, without a conditional get.
    @POST
    @Path("filter")
    public Reviews postCustomFilterReviews(CustomFilterData filter)
    {
        List<ReviewData> reviews = reviewService.getCustomFilterReviews(filter, false);
        return new Reviews(reviews);
    }
    
    /**
     * Get a list of detailed reviews that meet a specified custom filter
     * 
     * For more detail see {@link RestReviewService#getCustomFilterReviews}
     */
    @GET
    @Path("filter/details")
    public Response getDetailedCustomFilterReviews(@QueryParam("title") final String title,
                                           @QueryParam("author") final String author,
                                           @QueryParam("moderator") final String moderator,
                                           @QueryParam("creator") final String creator,
                                           @QueryParam("states") final String states,
                                           @QueryParam("reviewer") final String reviewer,
                                           @QueryParam("orRoles") final boolean orRoles,
                                           @QueryParam("complete") final Boolean complete,
                                           @QueryParam("allReviewersComplete") final Boolean allReviewersComplete,
                                           @QueryParam("project") final String project,
                                           @QueryParam("fromDate") final long fromDate,
                                           @QueryParam("toDate") final long toDate)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<DetailedReviews>() {
            public DetailedReviews doGet()
            {
                CustomFilterData filter = new CustomFilterData(title, states, author,
                        moderator, creator, reviewer, orRoles, complete, allReviewersComplete, project,
                        fromDate, toDate);
                List<ReviewData> reviews = reviewService.getCustomFilterReviews(filter, true);
                return new DetailedReviews(reviews);
            }
        });
    }

    /**
     * Gets the reviews containing the path passed in for the specified repository.
     * Path can be either a directory or a file
     *
     * @param path The path within the repository to restrict search by
     * @param repository The name of the repository
     * @return XML representation of a list of reviews
     * @throws Exception
     */
    @GET
    @Path("search/{repository}")
    public Response getReviewsForPath(@PathParam("repository") final String repository,
                                      @QueryParam("path") final String path)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<Reviews>()
        {
            public Reviews doGet()
            {
                return new Reviews(reviewService.getAllReviewsForItem(path, repository, false));
            }
        });
    }

    /**
     * Gets detailed list of reviews containing the path passed in for the specified repository.
     * Path can be either a directory or a file
     *
     * @see RestReviewService#getReviewsForPath(String, String)
     */
    @GET
    @Path("search/{repository}/details")
    public Response getReviewsDetailsForPath(@PathParam("repository") final String repository,
                                             @QueryParam("path") final String path)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<DetailedReviews>()
        {
            public DetailedReviews doGet()
            {
                return new DetailedReviews(reviewService.getAllReviewsForItem(path, repository, true));
            }
        });
    }

    /**
     * Gets a specific review based on the PermaID passed in
     * @param id The Perma ID of a review
     */
    @GET
    @Path("{id}")
    public Response getReview(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<ReviewData>()
        {
            public ReviewData doGet()
            {
                return reviewService.getReview(new PermId(id));
            }
        });
    }

    @DELETE
    @Path("{id}")
    public void deleteReview(@PathParam("id") String id)
    {
        reviewService.deleteReview(stringToId(id));
    }
    
    /**
     * Gets a detailed review based on the PermaID passed in
     * 
     * See {@link RestReviewService#getReview(String)} for more detail
     *
     * @param id the PermaID of a review
     */
    @GET
    @Path("{id}/details")
    public Response getDetailedReview(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<DetailedReviewData>()
        {
            public DetailedReviewData doGet()
            {
                return reviewService.getReviewDetails(new PermId(id));
            }
        });
    }

    /**
     * Get a list actions that a user can perform on a review. The user is based on the current credentials used to call this service
     * @param id The Perma ID of a review
     */
    @GET
    @Path("{id}/actions")
    public Response getAvailableActions(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<Actions>()
        {
            public Actions doGet()
                    throws Exception
            {
                List<ActionData> actions = reviewService.getAllowedActionsForReview(new PermId(id));
                return new Actions(actions);
            }
        });
    }

    @GET
    @Path("{id}/transitions")
    public Response getAvailableTransitions(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<Transitions>()
        {
            public Transitions doGet()
            {
                List<ActionData> transitions = reviewService.getAllowedTransitionsForReview(new PermId(id));
                return new Transitions(transitions);
            }
        });
    }

    /**
     * Creates a review based on the data passed in.
     *
     * @param createReview new review details
     * @return XML representation of the newly created review
     * @throws ReviewContentTooLargeException
     * @throws PatchAnchorFailedException
     * @throws ChangeSetContentTooLargeException
     */
    @POST
    public Response createReview(CreateReview createReview)
        throws ReviewContentTooLargeException, PatchAnchorFailedException, ChangeSetContentTooLargeException
    {
        // Validation runs before anything is created, so a rejected request leaves no review
        // behind.
        validateCreateReviewArgs(createReview);

        ReviewData createInfo;
        ReviewData review;
        if (createReview.snippet != null)
        {
            review = createSnippetReview(createReview);
        }
        else
        {
            // The size check runs before the review is created, so an oversized changeset list
            // fails without leaving an empty review.
            if (createReview.changesets != null && createReview.changesets.changesetData != null)
                reviewService.checkChangesetSizeAcceptable(createReview.changesets.changesetData, createReview.changesets.repository);
            
            // reviewData takes precedence when both are sent. In that case only the reviewers are
            // copied from detailedReviewData.
            if (createReview.reviewData != null)
            {
                createInfo = createReview.reviewData;
                review = reviewService.createReview(createReview.reviewData);
                if (createReview.detailedReviewData != null)
                    addDetailedReviewInfo(createReview.detailedReviewData,review);
            }
            else
            {
                createInfo = createReview.detailedReviewData;
                review = reviewService.createDetailedReview(createReview.detailedReviewData);
            }
            
            // A patch is attached only after the review exists, because it needs the review's
            // perma ID.
            if (createReview.patch != null)
            {
                try
                {
                    reviewService.addPatchToReview(review.getPermaId(), createReview.patch, createReview.anchor, null);
                }
                catch (PatchAnchorFailedException e)
                {
                    // If the patch does not anchor, the just-created review is abandoned and the
                    // original PatchAnchorFailedException is rethrown to the caller.
                    try
                    {
                        // clean up review if patch didn't anchor
                        reviewService.changeState(review.getPermaId(), ReviewService.Action.Abandon);
                    }
                    catch (AuthorizationException ae)
                    {
                        // A missing permission to abandon is only logged at debug level. It does
                        // not replace the anchor failure.
                        Logs.APP_LOG.debug(String.format(
                                "Tried to abandon unsuccessfully created review %s, but user %s doesn't have the permission to",
                                review.getPermaId(),
                                effectiveUserProvider.getEffectiveUser()));
                    }
                    throw e;
                }
            }
            // The repository comes from the Changesets wrapper, not from any per-changeset data.
            if (createReview.changesets != null)
                reviewService.addChangesetsToReview(review.getPermaId(), createReview.changesets.repository, createReview.changesets.changesetData);

            // Approve runs last, after patch and changesets are attached, and only when the
            // requested state is Review. Its result replaces the review returned to the caller.
            if (createInfo.getState() != null && createInfo.getState() == ReviewData.State.Review)
                review = reviewService.changeState(review.getPermaId(), ReviewService.Action.Approve);
        }

        // Responds 201. The Location header is the request path plus the new perma ID.
        return Response
                .ok(review)
                .status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, locationForPermId(review.getPermaId()))
                .build();
    }

    // Validation guarantees that reviewData is non-null here: a snippet forbids
    // detailedReviewData, and one of the two must be present.
    private ReviewData createSnippetReview(CreateReview createReview)
    {
        return reviewService.createSnippetReview(createReview.reviewData, createReview.snippet, createReview.snippetFilename);
    }

    // Copies only the reviewers' usernames onto the created review. An empty reviewer list makes
    // no call at all.
    private void addDetailedReviewInfo(DetailedReviewData detailedReviewData, ReviewData review)
    {
        if (!detailedReviewData.getReviewers().reviewer.isEmpty())
        {
            String [] usernames = new String [detailedReviewData.getReviewers().reviewer.size()];
            int index = 0;
            for (ReviewerData reviewerData : detailedReviewData.getReviewers().reviewer)
            {
                usernames[index++] = reviewerData.getUserName();
            }
            reviewService.addReviewers(review.getPermaId(), usernames);
        }
        
    }

    // Requires reviewData or detailedReviewData. A snippet may be combined with reviewData only.
    private void validateCreateReviewArgs(CreateReview createReview)
    {
        if (createReview.reviewData == null && createReview.detailedReviewData == null)
            throw new IllegalArgumentException("CreateReview requires at least one ReviewData or DetailedReviewData element");

        // anchor and snippetFilename are not counted here. A snippet sent with an anchor passes
        // validation, and the anchor is ignored.
        final boolean nonSnippetElements = createReview.patch != null || createReview.changesets != null || createReview.detailedReviewData != null;
        if (createReview.snippet != null && nonSnippetElements)
            throw new IllegalArgumentException("Snippet reviews can only be created with a reviewData element. Other elements cannot be present");
    }

    /**
     * Adds a list of changesets from a repository to a review.
     */
    @POST
    @Path("{id}/addChangeset")
    public ReviewData addChangesetToReview(@PathParam("id") String id,
                                           AddChangeset addChangeset)
        throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        // Rejects both a null and an empty repository name.
        if (Strings.isNullOrEmpty(addChangeset.repository))
            throw new IllegalArgumentException("You need to specify a repository name");
        return reviewService.addChangesetsToReview(stringToId(id),
                                                   addChangeset.repository,
                                                   addChangeset.changesets.changesetData);
    }

    /**
     * Adds a patch to a review
     *
     * @throws PatchAnchorFailedException
     */
    @POST
    @Path("{id}/patch")
    public ReviewData addPatchToReview(@PathParam("id") String id, AddPatch addPatch)
        throws PatchAnchorFailedException, ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return reviewService.addPatchToReview(stringToId(id), addPatch.patch, addPatch.anchor, addPatch.source);
    }

    @GET
    @Path("{id}/patch")
    public PatchGroups getReviewPatches(@PathParam("id") String id)
    {
        return new PatchGroups(reviewService.getReviewPatches(stringToId(id)));
    }

    // patchId must convert to an Integer. A non-numeric path segment fails parameter conversion
    // before this method runs.
    @DELETE
    @Path("{id}/patch/{patchId}")
    public PatchGroups removePatch(@PathParam("id") String reviewPermId, @PathParam("patchId") Integer patchId)
    {
        return new PatchGroups(reviewService.removePatchFromReview(new PermId<ReviewData>(reviewPermId),patchId));
    }

    
    /**
     * Same as {@link #addPatchToReview(String, AddPatch)}.
     * @param id perma id of the review
     * @param addPatch
     * @see #getReviewPatches(String)
     * @throws PatchAnchorFailedException
     * @throws ReviewContentTooLargeException
     * @throws ChangeSetContentTooLargeException
     */
    @POST
    @Path("{id}/addPatch")
    public ReviewData addPatch(@PathParam("id") String id, AddPatch addPatch)
        throws PatchAnchorFailedException, ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return addPatchToReview(id, addPatch);
    }

    // Inside this method, "request" refers to the servlet request parameter, which hides the
    // injected Request field.
    @POST
    @Path("{id}/addFile")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response addFile(@Context HttpServletRequest request, @PathParam("id") String id)
            throws IOException, ReviewContentTooLargeException
    {
        // Rejects any request that is not multipart before parsing starts.
        if (!ServletFileUpload.isMultipartContent(request))
        {
            throw new IllegalArgumentException("Not a valid multipart form-data request.");
        }

        FileDataImpl file = null;
        FileDataImpl diff = null;

        try
        {
            // Get any form parameters
            final DiskFileItemFactory itemFactory = new DiskFileItemFactory();
            final ServletFileUpload upload = new ServletFileUpload(itemFactory);
            // Limit per uploaded file: 10 * 1024 * 1024 = 10485760 bytes.
            upload.setFileSizeMax(10*1024*1024);    // 10MB

            List<FileItem> formItems = upload.parseRequest(request);

            String comments = null;
            String charSet = null;
            FisheyeReviewItemData rid;
            // The first pass only reads the text fields, so comments and charset are known before
            // either file is wrapped, whatever the part order. A later duplicate field overwrites
            // an earlier one, and an empty charset leaves charSet null.
            for (FileItem formItem : formItems)
            {
                if ("comments".equals(formItem.getFieldName()) && formItem.isFormField())
                {
                    comments = formItem.getString();
                }
                else if ("charset".equals(formItem.getFieldName()) && formItem.isFormField() && formItem.getString().length() > 0)
                {
                    charSet = formItem.getString();
                }
            }

            // The second pass wraps the file parts using the comments and charset from the first
            // pass.
            for (FileItem formItem : formItems)
            {
                if ("file".equals(formItem.getFieldName()) && !formItem.isFormField())
                {
                    file = new FileDataImpl(formItem, charSet, comments);
                }
                else if ("diffFile".equals(formItem.getFieldName()) && !formItem.isFormField() && formItem.getSize()>0)
                {
                    // A zero-length diff part is treated as absent, so diff stays null.
                    diff = new FileDataImpl(formItem, charSet, comments);
                }
            }

            // file is null when no "file" part was sent. It is passed on as null in that case.
            rid = reviewService.addFileToReview(stringToId(id), file, diff);
            return Response
                    .ok(new RestFisheyeReviewItemData(rid))
                    .status(Response.Status.CREATED)
                    .header(HttpHeaders.LOCATION, locationForFile(rid.getPermId()))
                    .build();
        }
        catch (FileUploadException fue)
        {
            // Upload parsing failures are reported as IOException, carrying only the original
            // message.
            throw new IOException("Error receiving files: " + fue.getMessage());
        }
        finally
        {
            // Both wrappers are closed on every exit path, including the exception paths.
            if (file != null)
                file.close();
            if (diff != null)
                diff.close();
        }
    }

    /**
     * Get a list of reviewers
     * @param id The Perma ID of a review
     */
    @GET
    @Path("{id}/reviewers")
    public Response getReviewers(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<Reviewers>()
        {
            public Reviewers doGet()
            {
                return new Reviewers(reviewService.getAllReviewers(new PermId(id)));
            }
        });
    }

    @GET
    @Path("{id}/reviewers/completed")
    public Response getCompletedReviewers(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<Reviewers>()
        {
            public Reviewers doGet()
            {
                return new Reviewers(reviewService.getCompletedReviewers(new PermId(id)));
            }
        });
    }

    /**
     * Get a list of uncompleted reviewers
     * @param id The Perma ID of a review
     */
    @GET
    @Path("{id}/reviewers/uncompleted")
    public Response getUncompletedReviewers(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<Reviewers>()
        {
            public Reviewers doGet() throws Exception
            {
                return new Reviewers(reviewService.getUncompletedReviewers(new PermId(id)));
            }
        });
    }

    /**
     * Add a reviewer to an existing review
     * @param id The Perma ID of a review
     * @param reviewers A Comma separated list of reviewers
     */
    @POST
    @Path("{id}/reviewers")
    public void addReviewers(@PathParam("id") String id,
                            String reviewers)
    {
        // The body is split on commas and the entries are not trimmed. "a, b" gives "a" and " b".
        String[] newReviewers = reviewers.split(",");
        reviewService.addReviewers(stringToId(id), newReviewers);
    }

    @DELETE
    @Path("{id}/reviewers/{username}")
    public void removeReviewer(@PathParam("id") String id,
                            @PathParam("username") String reviewer)
    {
        reviewService.removeReviewer(stringToId(id), reviewer);
    }

    /**
     * Get a list of reviews items for a review
     * @param id The Perma ID of a review
     */
    @GET
    @Path("{id}/reviewitems")
    public Response getReviewItemsForReview(@PathParam("id") final String id)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<ReviewItems>()
        {
            public ReviewItems doGet()
            {
                return new ReviewItems(reviewService.getReviewItemsForReview(new PermId(id)));
            }
        });
    }

    /**
     * Add an item to a review.
     * @param id The Perma ID of a review
     * @param reviewItem The review item to add
     * @throws ReviewContentTooLargeException
     */
    @POST
    @Path("{id}/reviewitems")
    public Response addFisheyeReviewItem(@PathParam("id") String id,
                                         FisheyeReviewItemData reviewItem)
        throws ReviewContentTooLargeException
    {
        ReviewItemData rid = reviewService.addFisheyeDiff(stringToId(id),
                                                          reviewItem.getRepositoryName(),reviewItem.getFromPath(),reviewItem.getFromRevision(), reviewItem.getToPath(),reviewItem.getToRevision());
        // The Location header is the request path plus the new item's ID, for example
        // .../reviewitems/<itemId>.
        return Response
                .ok(rid)
                .status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, locationForPermId(rid.getPermId()))
                .build();
    }

    /**
     * Add Fisheye revision items to a review.
     */
    @POST
    @Path("{id}/reviewitems/revisions")
    public ReviewData addReviewItems(@PathParam("id") String reviewId, Revisions revisions)
            throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return reviewService.addReviewRevisions(stringToId(reviewId), revisions.revisionData);
    }

    /**
     * Add a single item to a review
     */
    @POST
    @Path("{id}/reviewitems/details")
    public Response addReviewItem(@PathParam("id") String reviewId, FisheyeReviewItemData reviewItem)
            throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        FisheyeReviewItemData response = reviewService.addReviewItem(stringToId(reviewId), reviewItem);
        // The Location header replaces "details" in the request path with the new item's ID, so
        // .../reviewitems/details becomes .../reviewitems/<itemId>.
        return Response
                .ok(response)
                .status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, uriInfo.getBaseUri().toString() + uriInfo.getPath().replace("details", response.getPermId().getId()))
                .build();
    }

    /**
     * Updates a single review item
     */
    @PUT
    @Path("{id}/reviewitems/{riId}/details")
    public FisheyeReviewItemData setReviewItem(@PathParam("id") String reviewId, @PathParam("riId") String itemId, FisheyeReviewItemData reviewItem)
            throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return reviewService.setReviewItem(stringToId(reviewId), stringToId(itemId), reviewItem);
    }

    /**
     * Add Review revisions to a review item
     */
    @POST
    @Path("{id}/reviewitems/{riId}/revisions")
    public ReviewItemData addReviewItemRevisions(@PathParam("id") String reviewId,
                                                 @PathParam("riId") String itemId,
                                                 @MatrixParam("rev") List<String> revisions)
        throws ReviewContentTooLargeException
    {
        return reviewService.addReviewItemRevisions(stringToId(reviewId), stringToId(itemId), revisions);
    }

    /**
     * Removes the specified changesets from the review item
     */
    @DELETE
    @Path("{id}/reviewitems/{riId}/revisions")
    public void removeReviewItemRevisions(@PathParam("id") String reviewId,
                                           @PathParam("riId") String itemId,
                                           @MatrixParam("rev") List<String> revisions)
    {
        // A matrix list such as ";rev=1;rev=2" is required. A missing or empty list is rejected
        // before the service is called.
        if (revisions == null || revisions.isEmpty())
        {
            throw new IllegalArgumentException("No revisions provided.");
        }
            
        reviewService.removeReviewItemRevisions(stringToId(reviewId), stringToId(itemId), revisions);
    }


    @DELETE
    @Path("{id}/reviewitems/{riId}")
    public void removeReviewItem(@PathParam("id") String reviewId,
                                 @PathParam("riId") String itemId)
    {
        PermId<ReviewData> rdPerm = new PermId<ReviewData>(reviewId);
        PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(itemId);
        
        // Checks that the item belongs to this review before removing it. Otherwise
        // NotFoundException is thrown.
        ensureReviewItemConsistency(rdPerm, ridPerm);
        reviewService.removeReviewItem(rdPerm,
                                       ridPerm);
    }    

    /**
     * Get a specific item in a review
     * @param reviewId The Perma ID of a review
     * @param itemId The perma ID of a review item
     */
    @GET
    @Path("{id}/reviewitems/{riId}")
    public Response getReviewItem(@PathParam("id") String reviewId,
                                  @PathParam("riId") final String itemId)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<FisheyeReviewItemData>()
        {
            public FisheyeReviewItemData doGet()
            {
                PermId<ReviewData> rdPerm = new PermId<ReviewData>(reviewId);
                PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(itemId);

                ensureReviewItemConsistency(rdPerm, ridPerm);
                return reviewService.getReviewItem(rdPerm, ridPerm);
            }
        });
    }

    /**
     * Gets a list of all comments
     * @param id The Perma ID of a review
     * @param renderComment Indicates whether the comment should include a rendered HTML version
     * @deprecated use getVersionedComments or getGeneralComments
     */
    @Deprecated
    @GET
    @Path("{id}/comments")
    public Response getAllComments(@PathParam("id") String id, @DefaultValue("false") @QueryParam("render") boolean renderComment)
            throws Exception
    {
        // The ID is built once, outside the callback, and shared by both comment queries.
        final PermId<ReviewData> permId = stringToId(id);
        return doConditionalGet(request, new DatabaseConditionalGet<Comments>()
        {
            public Comments doGet()
            {
                final List<GeneralCommentData> generalComments = reviewService.getGeneralComments(permId, renderComment);
                final List<VersionedLineCommentData> versionedComments = reviewService.getAllRevisionComments(permId, renderComment);
                return new Comments(generalComments, versionedComments);
            }
        });
    }

    /**
     * Gets a list of all general comments
     * @param id The Perma ID of a review
     * @param renderComment Indicates whether the comment should include a rendered HTML version
     */
    @GET
    @Path("{id}/comments/general")
    public Response getGeneralComments(@PathParam("id") String id, 
            @DefaultValue("false") @QueryParam("render") boolean renderComment)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<GeneralComments>()
        {
            public GeneralComments doGet()
            {
                return new GeneralComments(reviewService.getGeneralComments(new PermId<ReviewData>(id), renderComment));
            }
        });
    }

    /**
     * Gets a list of all versioned comments
     * @param id The Perma ID of a review
     * @param renderComment Indicates whether the comment should include a rendered HTML version
     */
    @GET
    @Path("{id}/comments/versioned")
    public Response getVersionedComments(@PathParam("id") String id,
            @DefaultValue("false") @QueryParam("render") boolean renderComment)
        throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<VersionedComments>()
        {
            @Override
            public VersionedComments doGet()
            {
                return new VersionedComments(reviewService.getAllRevisionComments(new PermId<ReviewData>(id), renderComment));
            }
        });
    }

    /**
     * Gets all the versioned comments of a review item
     */
    @GET
    @Path("{id}/reviewitems/{riId}/comments")
    public Response getReviewItemsComments(@PathParam("id") String id, @PathParam("riId") String riId,
        @DefaultValue("false") @QueryParam("render") boolean renderComment) throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<VersionedComments>()
        {
            @Override
            public VersionedComments doGet()
            {
                PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(riId);
                ensureReviewItemConsistency(new PermId<ReviewData>(id), ridPerm);
                List<VersionedLineCommentData> versionedComments = reviewService.getVersionedComments(ridPerm, renderComment);
                return new VersionedComments(versionedComments);
            }
        });
    }

    /**
     * Adds a new comment to a review
     * @param reviewId The Perma ID of a review
     * @param newComment An XML representation of a new comment that should be added
     */
    @POST
    @Path("{id}/comments")
    public Response addGeneralComment(@PathParam("id") String reviewId,
                                            GeneralCommentData newComment)
    {
        GeneralCommentData commentData = reviewService.addGeneralComment(new PermId<ReviewData>(reviewId), newComment);
        // Re-query the comment so the response holds the full rendered comment
        return Response.ok(reviewService.getComment(new PermId<CommentData>(commentData.getPermaIdAsString()), true))
                       .status(Response.Status.CREATED)
                       .header(HttpHeaders.LOCATION, locationForPermId(commentData.getPermaId()))
                       .build();
    }


    /**
     * Adds a new comment to a review
     * @param reviewId The Perma ID of a review
     * @param reviewItemId The Perma ID of a review item
     * @param newComment An XML representation of a new comment that should be added
     */
    @POST
    @Path("{id}/reviewitems/{riId}/comments")
    public Response addVersionedComment(@PathParam("id") String reviewId,
                                        @PathParam("riId") String reviewItemId,
                                        VersionedLineCommentData newComment)
    {
        PermId<ReviewItemData> ridPerm = new PermId<ReviewItemData>(reviewItemId);
        ensureReviewItemConsistency(new PermId<ReviewData>(reviewId), ridPerm);
        VersionedLineCommentData vlc = reviewService.addComment(ridPerm, newComment);
        return Response
                .ok(vlc)
                .status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, locationForPermId(vlc.getPermaId()))
                .build();
    }

    /**
     * Gets a single comment and thread if the comment is a root to a thread
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     * @param renderComment Indicates whether the comment should include a rendered HTML version
     */
    @GET
    @Path("{id}/comments/{cId}")
    public Response getComment(@PathParam("id") String reviewId,
                                   @PathParam("cId") String commentId,
                                   @DefaultValue("false") @QueryParam("render") boolean renderComment)
            throws Exception
    {
        final PermId<CommentData> cdPerm = new PermId<CommentData>(commentId);
        // The membership check runs before the conditional get, so a mismatched review and comment
        // fail even on a conditional request.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), cdPerm);
        return doConditionalGet(request, new DatabaseConditionalGet<CommentData>()
        {
            public CommentData doGet()
            {
                return reviewService.getComment(cdPerm, renderComment);
            }
        });
    }

    /**
     * Updates an existing comment
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     * @param newComment An XML representation of a new comment that should be added
     */
    @POST
    @Path("{id}/comments/{cId}")
    public void updateComment(@PathParam("id") String reviewId,
                             @PathParam("cId") String commentId,
                             GeneralCommentData newComment)
    {
        PermId<CommentData> cdPerm = new PermId<CommentData>(commentId);
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), cdPerm);
        reviewService.updateComment(cdPerm, newComment);
    }

    /**
     * Removes a comment
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     */
    @DELETE
    @Path("{id}/comments/{cId}")
    public void removeComment(@PathParam("id") String reviewId,
                              @PathParam("cId") String commentId)
    {
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId));
        reviewService.removeComment(new PermId<CommentData>(commentId));
    }

    /**
     * Gets list of replies to a comment
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     * @param renderComment Indicates whether the comment should include a rendered HTML version
     */
    @GET
    @Path("{id}/comments/{cId}/replies")
    public Response getReplies(@PathParam("id") String reviewId,
                                                  @PathParam("cId") String commentId,
                                                  @DefaultValue("false") @QueryParam("render") boolean renderComment)
            throws Exception
    {
        return doConditionalGet(request, new DatabaseConditionalGet<GeneralComments>()
        {
            public GeneralComments doGet()
            {
                PermId<CommentData> cId = new PermId<CommentData>(commentId);
                // Here, unlike in getComment, the check runs inside the callback.
                ensureCommentConsistency(new PermId<ReviewData>(reviewId), cId);
                List<GeneralCommentData> replies = reviewService.getReplies(cId, renderComment);
                return new GeneralComments(replies);
            }
        });
    }

    @POST
    @Path("{id}/comments/markAllAsRead")
    public DetailedReviewData markAllCommentsAsRead(@PathParam("id") String reviewId)
    {
        return reviewService.markAllCommentsAsRead(new PermId<ReviewData>(reviewId));
    }

    @POST
    @Path("{id}/comments/{cId}/markAsRead")
    public CommentData markCommentAsRead(@PathParam("id") String reviewId, @PathParam("cId") String commentId)
    {
        PermId<CommentData> permId = new PermId<CommentData>(commentId);
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), permId);
        reviewService.markCommentAsRead(permId);
        // Re-reads the comment, rendered, so the response shows its state after it was marked
        // read.
        return reviewService.getComment(permId, true);
    }

    @POST
    @Path("{id}/comments/{cId}/markAsLeaveUnread")
    public CommentData markCommentAsLeaveUnread(@PathParam("id") String reviewId, @PathParam("cId") String commentId)
    {
        PermId<CommentData> permId = new PermId<CommentData>(commentId);
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), permId);
        reviewService.markCommentAsLeaveUnread(permId);
        return reviewService.getComment(permId, true);
    }

    /**
     * Adds a reply to a comment
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     * @param newComment An XML representation of a new comment that should be added
     */
    @POST
    @Path("{id}/comments/{cId}/replies")
    public Response addReply(@PathParam("id") String reviewId,
                                   @PathParam("cId") String commentId,
                                   GeneralCommentData newComment)
    {
        PermId<CommentData> permId = new PermId<CommentData>(commentId);
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), permId);
        final GeneralCommentData gcd = reviewService.addReply(permId, newComment);
        // Re-query the comment so the response holds the full rendered comment
        return Response
                .ok(reviewService.getComment(new PermId<CommentData>(gcd.getPermaIdAsString()), true))
                .status(Response.Status.CREATED)
                .header(HttpHeaders.LOCATION, locationForPermId(gcd.getPermaId()))
                .build();
    }

    /**
     * Updates a reply
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     * @param replyId The perma ID of a reply
     */
    @POST
    @Path("{id}/comments/{cId}/replies/{rId}")
    public void updateReply(@PathParam("id") String reviewId,
                            @PathParam("cId") String commentId,
                            @PathParam("rId") String replyId,
                            GeneralCommentData newComment)
    {
        // The path [commentId, replyId] must be found inside the review, with the reply somewhere
        // beneath the comment.
        ensureCommentConsistency(new PermId<ReviewData>(reviewId),
                                 new PermId<CommentData>(commentId),
                                 new PermId<CommentData>(replyId));
        reviewService.updateComment(new PermId<CommentData>(replyId), newComment);
    }

    /**
     * Removes a reply
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     * @param replyId The perma ID of a reply
     */
    @DELETE
    @Path("{id}/comments/{cId}/replies/{rId}")
    public void removeReply(@PathParam("id") String reviewId,
                            @PathParam("cId") String commentId,
                            @PathParam("rId") String replyId)
    {
        ensureCommentConsistency(new PermId<ReviewData>(reviewId),
                                new PermId<CommentData>(commentId),
                                new PermId<CommentData>(replyId));
        reviewService.removeComment(new PermId<CommentData>(replyId));
    }

    /**
     * Posts (publishes draft comments) on a review
     * @param reviewId The Perma ID of a review
     */
    @POST
    @Path("{id}/publish")
    public void publishAllComments(@PathParam("id") String reviewId)
    {
        reviewService.postComments(new PermId<ReviewData>(reviewId));
    }

    /**
     * Posts draft comments
     * @param reviewId The Perma ID of a review
     * @param commentId The Perma ID of an individual comment
     */
    @POST
    @Path("{id}/publish/{cId}")
    public void publishComment(@PathParam("id") String reviewId,
                               @PathParam("cId") String commentId)
    {
        ensureCommentConsistency(new PermId<ReviewData>(reviewId), new PermId<CommentData>(commentId));
        this.reviewService.postComment(new PermId<CommentData>(commentId));
    }

    /**
     * Completes a review
     * @param reviewId The Perma ID of a review
     * @param ignoreWarnings whether to ignore warnings when completing the review
     */
    @POST
    @Path("{id}/complete")
    public Response completeReview(@PathParam("id") String reviewId, 
            @DefaultValue("true") @QueryParam("ignoreWarnings") boolean ignoreWarnings)
    {
        // true marks the review complete for the current user. uncompleteReview passes false.
        // ignoreWarnings defaults to true.
        reviewService.completeReview(new PermId<ReviewData>(reviewId), true, ignoreWarnings);
        return Response.noContent().build();
    }

    @POST
    @Path("{id}/uncomplete")
    public Response uncompleteReview(@PathParam("id") String reviewId, 
            @DefaultValue("true") @QueryParam("ignoreWarnings") boolean ignoreWarnings)
    {
        reviewService.completeReview(new PermId<ReviewData>(reviewId), false, ignoreWarnings);
        return Response.noContent().build();
    }

    @POST
    @Path("{id}/transition")
    public ReviewData changeState(@PathParam("id") String reviewId, 
                                    @QueryParam("action") String state,
                                    @DefaultValue("true") @QueryParam("ignoreWarnings") boolean ignoreWarnings)
    {
        return reviewService.changeState(new PermId<ReviewData>(reviewId), state, ignoreWarnings);
    }

    @POST
    @Path("{id}/close")
    public ReviewData closeReviewWithComment(@PathParam("id") String reviewId, CloseReviewSummary summary)
    {
        return reviewService.closeReviewWithSummary(new PermId<ReviewData>(reviewId), summary.summary);
    }
    
    @POST
    @Path("{id}/remind")
    public Response remindIncompleteReviewers(@PathParam("id") final String reviewId, RemindMessage remindMessage)
    {
        List<UserData> remindees = reviewService.remindIncompleteReviewers(new PermId<ReviewData>(reviewId), remindMessage.recipients, remindMessage.message);
        return Response.ok(new ReminderResult(remindees)).build();
    }

    @GET
    @Path("metrics/{version}")
    public Response getMetrics(@PathParam("version") final String version)
        throws Exception
    {
        final int versionInt;
        try
        {
            // The version is parsed before the conditional get. A non-numeric value is reported as
            // NotFoundException, not as a bad request.
            versionInt = Integer.parseInt(version);
        }
        catch (NumberFormatException e)
        {
            throw new NotFoundException("Unknown metrics version: " + version);
        }
        return doConditionalGet(request, new ImmutableConditionalGet<Metrics>()
        {
            public Metrics doGet()
            {
                List<CustomFieldDefData> metrics = reviewService.getMetrics(versionInt);
                return new Metrics(metrics);
            }
        });
    }

    // The type parameter is inferred from the target, so one helper serves review, item and
    // comment IDs.
    private <T> PermId<T> stringToId(String id)
    {
        return new PermId<T>(id);
    }
    
    // Throws NotFoundException naming both IDs unless the item is one of the review's items. Costs
    // a full review-details fetch per call.
    void ensureReviewItemConsistency(PermId<ReviewData> reviewId, 
                                     PermId<ReviewItemData> reviewItemId)
    {
        DetailedReviewData review = reviewService.getReviewDetails(reviewId);
        for (ReviewItemData rid : review.getReviewItems().reviewItem) 
        {
            // Compared by PermId equality, not by string.
            if (rid.getPermId().equals(reviewItemId))
                return;
        }
        throw new NotFoundException(String.format("%s not found under %s", 
                                                  reviewItemId.getId(),
                                                  review.getPermaId().getId()));
    }
    
    // Fetches the review details once, then searches its comments.
    @SuppressWarnings("unchecked")
    private void ensureCommentConsistency(PermId<ReviewData> reviewId, PermId<CommentData>... permIds)
    {
        ensureCommentConsistency(reviewService.getReviewDetails(reviewId), permIds);
    }

    // Succeeds if the ID path is found under any general or versioned comment; otherwise throws
    // NotFoundException. At least one ID is required, because isChild reads the first.
    @SuppressWarnings("unchecked")
    private void ensureCommentConsistency(DetailedReviewData review, 
                                          PermId<CommentData>... permIds)
    {
        List<PermId<CommentData>> ids = Arrays.asList(permIds);
        List<CommentData> comments = new ArrayList<CommentData>();
        // Either comment group may be null; a null group is skipped.
        if (review.getGeneralComments() != null) {
            comments.addAll(review.getGeneralComments().comments);
        }
        if (review.getVersionedComments() != null) {
            comments.addAll(review.getVersionedComments().comments);
        }
        for (CommentData comment : comments) {
            if (isChild(comment, ids))
                return;
        }
        
        // The noun is singular for one ID and plural for more, for example "Comments [c1, r5] not
        // found in review ...".
        throw new NotFoundException(String.format("Comment" + (permIds.length ==1 ? " " : "s ") + 
                                                  "%s not found in review %s", 
                                                  Arrays.toString(permIds),
                                                  review.getPermaId().getId()));
    }
    
    // permIds is a path, with a comment ID followed by reply IDs. Each ID must match a node below
    // the node that matched the previous ID, at any depth.
    private boolean isChild(CommentData parent,
                            List<PermId<CommentData>> permIds)
    {
        // For [c1, r5]: a node c1 leaves [r5], which is then searched among c1's replies. A node
        // that is not c1 passes [c1, r5] on unchanged.
        if (parent.getPermaIdAsString().equals(permIds.get(0).getId()))
        {
            if (permIds.size() == 1)
            {
                return true;
            }
            else
            {
                // Only the local reference is narrowed. The caller's list is left untouched, so
                // sibling branches still search the full path.
                permIds = permIds.subList(1, permIds.size());
            }
        }
        // Comments without replies end the search on this branch.
        if (parent.getReplies() != null) {
            for (CommentDataImpl cdi : parent.getReplies()) {
                if (isChild(cdi, permIds))
                    return true;
            }
        }
        return false;
    }

    // ".../<review>/addFile" becomes ".../<review>/reviewitems/<itemId>".
    private String locationForFile(PermId id)
    {
        return uriInfo.getBaseUri().toString() + uriInfo.getPath().replace("/addFile", "/reviewitems/") + id.getId();
    }

    // Appends the ID to the current request path. POST .../<review>/comments gives
    // .../<review>/comments/<commentId>.
    private String locationForPermId(PermId id)
    {
        return uriInfo.getBaseUri().toString() + uriInfo.getPath() + "/" + id.getId();
    }
}

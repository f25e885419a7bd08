// Stand-in for the host's ReviewService.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CrucibleRevisionData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.GeneralComments;
import com.atlassian.crucible.spi.data.PatchGroupData;
import com.atlassian.crucible.spi.data.ProjectData;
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
import com.atlassian.crucible.spi.rpc.FileDataImpl;
import com.atlassian.fecru.activityitem.ActivityItemData;
import com.atlassian.fecru.activityitem.ActivityItemDataService;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.fisheye.user.UserManager;
import standin.Caller;
import standin.ReviewContent;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import static com.atlassian.crucible.spi.data.ReviewData.State.Approval;
import static com.atlassian.crucible.spi.data.ReviewData.State.Closed;
import static com.atlassian.crucible.spi.data.ReviewData.State.Dead;
import static com.atlassian.crucible.spi.data.ReviewData.State.Draft;
import static com.atlassian.crucible.spi.data.ReviewData.State.Review;
import static com.atlassian.crucible.spi.data.ReviewData.State.Summarize;

/**
 * The one store of reviews: their people, state and workflow, and what happened on them. Items,
 * patches and comments live in ReviewContent.
 */
public class ReviewService
{
    /** The workflow: each action's target state (null: no state change) and the states it starts from. */
    public enum Action
    {
        SubmitForApproval(Approval, Draft),
        Approve(Review, Draft, Approval),
        Reject(Draft, Approval),
        Summarize(ReviewData.State.Summarize, Review),
        Close(Closed, Review, ReviewData.State.Summarize),
        Abandon(Dead, Draft, Approval, Review, ReviewData.State.Summarize),
        Reopen(Review, ReviewData.State.Summarize, Closed),
        Recover(Draft, Dead),
        Complete(null, Review),
        Uncomplete(null, Review);

        private final ReviewData.State to;
        private final Set<ReviewData.State> from;

        Action(ReviewData.State to, ReviewData.State first, ReviewData.State... rest)
        {
            this.to = to;
            this.from = EnumSet.of(first, rest);
        }

        public boolean isTransition()
        {
            return to != null;
        }

        public ActionData toActionData()
        {
            return new ActionData(Character.toLowerCase(name().charAt(0)) + name().substring(1),
                    name().replaceAll("(?<=[a-z])(?=[A-Z])", " "));
        }

        /** by name ignoring case, as its ActionData name or its constant name */
        public static Action fromName(String name)
        {
            for (Action action : values())
            {
                if (action.name().equalsIgnoreCase(name))
                {
                    return action;
                }
            }
            throw new IllegalArgumentException("Unknown action: " + name + "; known: " + Arrays.toString(values()));
        }
    }

    private static final String VERSION = "1.0-standin";

    /** metrics version -> its field definitions */
    private static final Map<Integer, List<CustomFieldDefData>> METRICS = new HashMap<Integer, List<CustomFieldDefData>>();

    /**
     * Only metrics version 1 exists in this stub, with two fixed fields, while the host's review
     * metrics are defined by an administrator and can have further versions.
     */
    static
    {
        METRICS.put(1, Arrays.asList(new CustomFieldDefData("rank", "Rank", "INTEGER"),
                new CustomFieldDefData("classification", "Classification", "STRING")));
    }

    private static class Review
    {
        String permId;
        String projectKey;
        String name;
        String description;
        String author;
        String moderator;
        String creator;
        String summary;
        ReviewData.State state;
        String type;
        boolean allowReviewersToJoin;
        int metricsVersion;
        Date createDate;
        Date dueDate;
        Date closeDate;
        /** user name -> completed */
        final Map<String, Boolean> reviewers = new LinkedHashMap<String, Boolean>();
        final List<ActivityItemData> activity = new ArrayList<ActivityItemData>();
    }

    private final ReviewContent content;
    private ProjectService projectService;
    private final UserManager userManager;
    private final String started = ZonedDateTime.now().toOffsetDateTime().toString();
    /** perm id -> review, in order of creation */
    private final Map<String, Review> reviews = new LinkedHashMap<String, Review>();
    /** project key -> last review number given */
    private final Map<String, Integer> numbers = new HashMap<String, Integer>();
    private long activityIds;

    public ReviewService(ReviewContent content, UserManager userManager)
    {
        this.content = content;
        this.userManager = userManager;
        content.setReviewService(this);
    }

    /** A setter, as ProjectService needs this service too. */
    @Autowired
    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    // ---- reading reviews

    public synchronized List<ReviewData> getAllReviews(boolean detailed)
    {
        return toData(reviews.values(), detailed);
    }

    public synchronized List<ReviewData> getReviewsInStates(ReviewData.State[] states, boolean detailed)
    {
        List<ReviewData.State> wanted = Arrays.asList(states);
        List<Review> found = new ArrayList<Review>();
        for (Review review : reviews.values())
        {
            if (wanted.contains(review.state))
            {
                found.add(review);
            }
        }
        return toData(found, detailed);
    }

    public synchronized ReviewData getReview(PermId<ReviewData> permId)
    {
        return toData(review(permId));
    }

    public synchronized DetailedReviewData getReviewDetails(PermId<ReviewData> permId)
    {
        return toDetails(review(permId));
    }

    /**
     * Named filters, by state and the caller's role: allReviews, allOpenReviews, allClosedReviews,
     * drafts, toApprove, toReview, completed, toSummarize, outForReview, open, closed, trash.
     */
    public synchronized List<ReviewData> getFilteredReviews(String filter, boolean detailed)
    {
        String me = Caller.get();
        List<Review> found = new ArrayList<Review>();
        for (Review r : reviews.values())
        {
            boolean involved = me != null && (me.equals(r.author) || me.equals(r.moderator) || me.equals(r.creator));
            boolean reviewer = me != null && r.reviewers.containsKey(me);
            boolean keep;
            if ("allReviews".equals(filter))
                keep = true;
            else if ("allOpenReviews".equals(filter))
                keep = isOpen(r.state);
            else if ("allClosedReviews".equals(filter))
                keep = r.state == Closed;
            else if ("drafts".equals(filter))
                keep = r.state == Draft && involved;
            else if ("toApprove".equals(filter))
                keep = r.state == Approval && me != null && me.equals(r.moderator);
            else if ("toReview".equals(filter))
                keep = r.state == Review && reviewer && !r.reviewers.get(me);
            else if ("completed".equals(filter))
                keep = r.state == Review && reviewer && r.reviewers.get(me);
            else if ("toSummarize".equals(filter))
                keep = r.state == Summarize && me != null && me.equals(r.moderator);
            else if ("outForReview".equals(filter))
                keep = r.state == Review && involved;
            else if ("open".equals(filter))
                keep = isOpen(r.state) && (involved || reviewer);
            else if ("closed".equals(filter))
                keep = r.state == Closed && (involved || reviewer);
            else if ("trash".equals(filter))
                keep = r.state == Dead && involved;
            else
                throw new NotFoundException("Unknown filter: " + filter);
            if (keep)
            {
                found.add(r);
            }
        }
        return toData(found, detailed);
    }

    public synchronized List<ReviewData> getCustomFilterReviews(CustomFilterData filter, boolean detailed)
    {
        if (filter == null)
        {
            throw new IllegalArgumentException("A custom filter is required");
        }
        List<ReviewData.State> states = new ArrayList<ReviewData.State>();
        if (filter.states != null && !filter.states.trim().isEmpty())
        {
            for (String name : filter.states.split(","))
            {
                states.add(parseState(name.trim()));
            }
        }
        List<Review> found = new ArrayList<Review>();
        for (Review r : reviews.values())
        {
            if (!states.isEmpty() && !states.contains(r.state)
                    || filter.project != null && !filter.project.equals(r.projectKey)
                    || filter.fromDate > 0 && r.createDate.getTime() < filter.fromDate
                    || filter.toDate > 0 && r.createDate.getTime() > filter.toDate
                    || filter.allReviewersComplete != null && filter.allReviewersComplete != allComplete(r)
                    || filter.reviewer != null && filter.complete != null && r.reviewers.containsKey(filter.reviewer)
                            && !filter.complete.equals(r.reviewers.get(filter.reviewer)))
            {
                continue;
            }
            List<Boolean> roles = new ArrayList<Boolean>();
            if (filter.author != null)
                roles.add(filter.author.equals(r.author));
            if (filter.moderator != null)
                roles.add(filter.moderator.equals(r.moderator));
            if (filter.creator != null)
                roles.add(filter.creator.equals(r.creator));
            if (filter.reviewer != null)
                roles.add(r.reviewers.containsKey(filter.reviewer));
            if (roles.isEmpty() || (filter.orRoles ? roles.contains(true) : !roles.contains(false)))
            {
                found.add(r);
            }
        }
        return toData(found, detailed);
    }

    /** reviews holding the path (a file or a directory) of the repository */
    public synchronized List<ReviewData> getAllReviewsForItem(String path, String repository, boolean detailed)
    {
        return toData(byPermIds(content.permIdsHoldingPath(repository, path == null ? "" : path)), detailed);
    }

    /** Stand-in's own: the reviews holding a changeset of the repository (for the search service). */
    public synchronized List<ReviewData> reviewsHoldingChangeset(String repository, String csid)
    {
        return toData(byPermIds(content.permIdsHoldingChangeset(repository, csid)), false);
    }

    // ---- creating and deleting

    public synchronized ReviewData createReview(ReviewData data)
    {
        String me = signedIn();
        if (data == null)
        {
            throw new IllegalArgumentException("Review data is required");
        }
        String key = data.getProjectKey();
        if (key == null || !projectService.exist(key))
        {
            throw new IllegalArgumentException("No such project: " + key);
        }
        ProjectData project = projectService.getProject(key);
        Review r = new Review();
        r.projectKey = key;
        r.name = data.getName();
        r.description = data.getDescription();
        r.creator = me;
        r.author = data.getAuthor() == null || data.getAuthor().getUserName() == null ? me : existingUser(data.getAuthor().getUserName());
        if (data.getModerator() != null && data.getModerator().getUserName() != null)
            r.moderator = existingUser(data.getModerator().getUserName());
        else if (project.getDefaultModerator() != null && userManager.getUser(project.getDefaultModerator()) != null)
            r.moderator = project.getDefaultModerator();
        else
            r.moderator = me;
        r.state = Draft;
        r.type = "REVIEW";
        r.allowReviewersToJoin = data.isAllowReviewersToJoin();
        r.metricsVersion = data.getMetricsVersion() == 0 ? 1 : data.getMetricsVersion();
        if (!METRICS.containsKey(r.metricsVersion))
        {
            throw new IllegalArgumentException("Unknown metrics version: " + r.metricsVersion);
        }
        r.createDate = new Date();
        r.dueDate = data.getDueDate();
        int n = numbers.containsKey(key) ? numbers.get(key) + 1 : 1;
        numbers.put(key, n);
        r.permId = key + "-" + n;
        reviews.put(r.permId, r);
        record(r, ActivityItemDataService.Type.REVIEW_CREATED, r.name);
        return toData(r);
    }

    public synchronized ReviewData createDetailedReview(DetailedReviewData data)
    {
        ReviewData created = createReview(data);
        if (data.getReviewers() != null && data.getReviewers().reviewer != null && !data.getReviewers().reviewer.isEmpty())
        {
            List<String> names = new ArrayList<String>();
            for (ReviewerData reviewer : data.getReviewers().reviewer)
            {
                names.add(reviewer.getUserName());
            }
            addReviewers(created.getPermaId(), names.toArray(new String[names.size()]));
        }
        return getReview(created.getPermaId());
    }

    public synchronized ReviewData createSnippetReview(ReviewData data, String snippet, String fileName)
    {
        ReviewData created = createReview(data);
        reviews.get(created.getPermaId().getId()).type = "SNIPPET";
        content.addSnippet(created.getPermaId(), snippet, fileName);
        return getReview(created.getPermaId());
    }

    public synchronized void deleteReview(PermId<ReviewData> permId)
    {
        Review r = review(permId);
        checkManager(r);
        reviews.remove(r.permId);
        content.deleteReview(r.permId);
    }

    /** Stand-in's own: the project's removal takes its reviews with it. */
    public synchronized void deleteReviewsOfProject(String projectKey)
    {
        for (Review r : new ArrayList<Review>(reviews.values()))
        {
            if (r.projectKey.equals(projectKey))
            {
                reviews.remove(r.permId);
                content.deleteReview(r.permId);
            }
        }
    }

    /** Stand-in's own: the reviews of one project go to another; they keep their perm ids. */
    public synchronized void moveReviews(String fromProjectKey, String toProjectKey)
    {
        for (Review r : reviews.values())
        {
            if (r.projectKey.equals(fromProjectKey))
            {
                r.projectKey = toProjectKey;
            }
        }
    }

    // ---- workflow

    public synchronized List<ActionData> getAllowedActionsForReview(PermId<ReviewData> permId)
    {
        return allowed(review(permId), false);
    }

    public synchronized List<ActionData> getAllowedTransitionsForReview(PermId<ReviewData> permId)
    {
        return allowed(review(permId), true);
    }

    public synchronized ReviewData changeState(PermId<ReviewData> permId, Action action)
    {
        return act(review(permId), action, null);
    }

    /**
     * ignoreWarnings is ignored in this stub, so an action is never held back by a warning; the
     * host's service reports such warnings unless told to ignore them.
     */
    public synchronized ReviewData changeState(PermId<ReviewData> permId, String action, boolean ignoreWarnings)
    {
        Review r = review(permId);
        if (action == null || action.isEmpty())
        {
            throw new IllegalArgumentException("An action is required");
        }
        return act(r, Action.fromName(action), null);
    }

    public synchronized ReviewData closeReviewWithSummary(PermId<ReviewData> permId, String summary)
    {
        return act(review(permId), Action.Close, summary);
    }

    /** Marks the review complete (or not) for the caller, who must be one of its reviewers. */
    public synchronized void completeReview(PermId<ReviewData> permId, boolean complete, boolean ignoreWarnings)
    {
        act(review(permId), complete ? Action.Complete : Action.Uncomplete, null);
    }

    /**
     * No reminder is sent and the message is ignored in this stub; it only returns the incomplete
     * reviewers who would be reminded, whereas the host's service notifies them.
     */
    public synchronized List<UserData> remindIncompleteReviewers(PermId<ReviewData> permId, List<String> recipients, String message)
    {
        Review r = review(permId);
        signedIn();
        List<UserData> reminded = new ArrayList<UserData>();
        for (Map.Entry<String, Boolean> e : r.reviewers.entrySet())
        {
            if (!e.getValue() && (recipients == null || recipients.isEmpty() || recipients.contains(e.getKey())))
            {
                reminded.add(user(e.getKey()));
            }
        }
        return reminded;
    }

    // ---- reviewers

    public synchronized List<ReviewerData> getAllReviewers(PermId<ReviewData> permId)
    {
        return reviewers(review(permId), null);
    }

    public synchronized List<ReviewerData> getCompletedReviewers(PermId<ReviewData> permId)
    {
        return reviewers(review(permId), true);
    }

    public synchronized List<ReviewerData> getUncompletedReviewers(PermId<ReviewData> permId)
    {
        return reviewers(review(permId), false);
    }

    /** The caller manages the review, or joins it alone where the review allows reviewers to join. */
    public synchronized void addReviewers(PermId<ReviewData> permId, String[] userNames)
    {
        Review r = review(permId);
        String me = signedIn();
        if (!(r.allowReviewersToJoin && userNames.length == 1 && me.equals(userNames[0])))
        {
            checkManager(r);
        }
        for (String name : userNames)
        {
            existingUser(name);
        }
        for (String name : userNames)
        {
            if (!r.reviewers.containsKey(name))
            {
                r.reviewers.put(name, false);
                record(r, ActivityItemDataService.Type.REVIEWER_ADDED, name);
            }
        }
    }

    public synchronized void removeReviewer(PermId<ReviewData> permId, String userName)
    {
        Review r = review(permId);
        checkManager(r);
        if (!r.reviewers.containsKey(userName))
        {
            throw new NotFoundException(userName + " is not a reviewer of " + r.permId);
        }
        r.reviewers.remove(userName);
        record(r, ActivityItemDataService.Type.REVIEWER_REMOVED, userName);
    }

    // ---- version info and metrics

    public VersionInfo getVersionInfo()
    {
        // The version is a fixed string and the build date is the moment this service was made,
        // whereas the host's service reports its own release number and build date.
        return new VersionInfo(VERSION, started);
    }

    public List<CustomFieldDefData> getMetrics(int version)
    {
        List<CustomFieldDefData> metrics = METRICS.get(version);
        if (metrics == null)
        {
            throw new NotFoundException("Unknown metrics version: " + version);
        }
        return new ArrayList<CustomFieldDefData>(metrics);
    }

    // ---- activity

    /** Stand-in's own: records what happened on the review (also for ReviewContent), as a write. */
    public synchronized void recordActivity(PermId<ReviewData> permId, ActivityItemDataService.Type type, String text)
    {
        record(review(permId), type, text);
    }

    /** Stand-in's own: what happened on the review, oldest first. */
    public synchronized List<ActivityItemData> activity(PermId<ReviewData> permId)
    {
        return new ArrayList<ActivityItemData>(review(permId).activity);
    }

    // ---- items, files, patches and changesets (ReviewContent)

    public void checkChangesetSizeAcceptable(List<ChangesetData> changesets, String repository)
        throws ChangeSetContentTooLargeException, ReviewContentTooLargeException
    {
        content.checkChangesetSize(changesets, repository);
    }

    public ReviewData addChangesetsToReview(PermId<ReviewData> permId, String repository, List<ChangesetData> changesets)
        throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return content.addChangesets(permId, repository, changesets);
    }

    public ReviewData addPatchToReview(PermId<ReviewData> permId, String patch, AnchorData anchor, String source)
        throws PatchAnchorFailedException, ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return content.addPatch(permId, patch, anchor, source);
    }

    public List<PatchGroupData> getReviewPatches(PermId<ReviewData> permId)
    {
        return content.getPatches(permId);
    }

    public List<PatchGroupData> removePatchFromReview(PermId<ReviewData> permId, Integer patchId)
    {
        return content.removePatch(permId, patchId);
    }

    public FisheyeReviewItemData addFileToReview(PermId<ReviewData> permId, FileDataImpl file, FileDataImpl diff)
        throws ReviewContentTooLargeException
    {
        return content.addFile(permId, file, diff);
    }

    public List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> permId)
    {
        return content.getItems(permId);
    }

    public ReviewItemData addFisheyeDiff(PermId<ReviewData> permId, String repository, String fromPath, String fromRevision,
                                         String toPath, String toRevision)
        throws ReviewContentTooLargeException
    {
        return content.addFisheyeDiff(permId, repository, fromPath, fromRevision, toPath, toRevision);
    }

    public ReviewData addReviewRevisions(PermId<ReviewData> permId, List<CrucibleRevisionData> revisions)
        throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return content.addRevisions(permId, revisions);
    }

    public FisheyeReviewItemData addReviewItem(PermId<ReviewData> permId, FisheyeReviewItemData item)
        throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return content.addItem(permId, item);
    }

    public FisheyeReviewItemData setReviewItem(PermId<ReviewData> permId, PermId<ReviewItemData> itemId, FisheyeReviewItemData item)
        throws ReviewContentTooLargeException, ChangeSetContentTooLargeException
    {
        return content.setItem(permId, itemId, item);
    }

    public ReviewItemData addReviewItemRevisions(PermId<ReviewData> permId, PermId<ReviewItemData> itemId, List<String> revisions)
        throws ReviewContentTooLargeException
    {
        return content.addItemRevisions(permId, itemId, revisions);
    }

    public void removeReviewItemRevisions(PermId<ReviewData> permId, PermId<ReviewItemData> itemId, List<String> revisions)
    {
        content.removeItemRevisions(permId, itemId, revisions);
    }

    public void removeReviewItem(PermId<ReviewData> permId, PermId<ReviewItemData> itemId)
    {
        content.removeItem(permId, itemId);
    }

    public FisheyeReviewItemData getReviewItem(PermId<ReviewData> permId, PermId<ReviewItemData> itemId)
    {
        return content.getItem(permId, itemId);
    }

    // ---- comments (ReviewContent)

    public List<GeneralCommentData> getGeneralComments(PermId<ReviewData> permId, boolean render)
    {
        return content.getGeneralComments(permId, render);
    }

    public List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> permId, boolean render)
    {
        return content.getVersionedComments(permId, render);
    }

    public List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> itemId, boolean render)
    {
        return content.getItemComments(itemId, render);
    }

    public GeneralCommentData addGeneralComment(PermId<ReviewData> permId, GeneralCommentData comment)
    {
        return content.addGeneralComment(permId, comment);
    }

    public VersionedLineCommentData addComment(PermId<ReviewItemData> itemId, VersionedLineCommentData comment)
    {
        return content.addVersionedComment(itemId, comment);
    }

    public CommentData getComment(PermId<CommentData> commentId, boolean render)
    {
        return content.getComment(commentId, render);
    }

    public void updateComment(PermId<CommentData> commentId, GeneralCommentData comment)
    {
        content.updateComment(commentId, comment);
    }

    public void removeComment(PermId<CommentData> commentId)
    {
        content.removeComment(commentId);
    }

    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId, boolean render)
    {
        return content.getReplies(commentId, render);
    }

    public GeneralCommentData addReply(PermId<CommentData> commentId, GeneralCommentData reply)
    {
        return content.addReply(commentId, reply);
    }

    public DetailedReviewData markAllCommentsAsRead(PermId<ReviewData> permId)
    {
        content.markAllCommentsAsRead(permId);
        return getReviewDetails(permId);
    }

    public void markCommentAsRead(PermId<CommentData> commentId)
    {
        content.markCommentAsRead(commentId);
    }

    public void markCommentAsLeaveUnread(PermId<CommentData> commentId)
    {
        content.markCommentAsLeaveUnread(commentId);
    }

    public void postComments(PermId<ReviewData> permId)
    {
        content.postComments(permId);
    }

    public void postComment(PermId<CommentData> commentId)
    {
        content.postComment(commentId);
    }

    // ---- helpers

    private Review review(PermId<ReviewData> permId)
    {
        Review r = permId == null ? null : reviews.get(permId.getId());
        if (r == null)
        {
            throw new NotFoundException("Review " + (permId == null ? null : permId.getId()) + " not found");
        }
        return r;
    }

    private static ReviewData.State parseState(String name)
    {
        try
        {
            return ReviewData.State.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Unknown review state: " + name);
        }
    }

    private static boolean isOpen(ReviewData.State state)
    {
        return state == Approval || state == Review || state == Summarize;
    }

    private static boolean allComplete(Review r)
    {
        return !r.reviewers.containsValue(false);
    }

    private String signedIn()
    {
        String me = Caller.get();
        if (me == null)
        {
            throw new NotPermittedException("You must be signed in");
        }
        return me;
    }

    /** the caller may change the review: its creator, author or moderator, or an admin */
    private boolean mayManage(Review r)
    {
        String me = Caller.get();
        return me != null && (me.equals(r.creator) || me.equals(r.author) || me.equals(r.moderator) || userManager.isAdmin(me));
    }

    private void checkManager(Review r)
    {
        signedIn();
        if (!mayManage(r))
        {
            throw new NotPermittedException("You may not change review " + r.permId);
        }
    }

    private String existingUser(String name)
    {
        if (name == null || userManager.getUser(name) == null)
        {
            throw new IllegalArgumentException("No such user: " + name);
        }
        return name;
    }

    /** whether the caller may take the action on the review now */
    private boolean allowed(Review r, Action action)
    {
        if (!action.from.contains(r.state))
        {
            return false;
        }
        if (action.isTransition())
        {
            return mayManage(r);
        }
        String me = Caller.get();
        return me != null && r.reviewers.containsKey(me) && r.reviewers.get(me) == (action == Action.Uncomplete);
    }

    private List<ActionData> allowed(Review r, boolean transitionsOnly)
    {
        List<ActionData> result = new ArrayList<ActionData>();
        for (Action action : Action.values())
        {
            if ((!transitionsOnly || action.isTransition()) && allowed(r, action))
            {
                result.add(action.toActionData());
            }
        }
        return result;
    }

    private ReviewData act(Review r, Action action, String summary)
    {
        signedIn();
        if (!allowed(r, action))
        {
            throw new NotPermittedException("Action " + action.toActionData().getName() + " is not allowed on "
                    + r.permId + " in state " + r.state + " for " + Caller.get());
        }
        if (action.isTransition())
        {
            ReviewData.State old = r.state;
            r.state = action.to;
            if (summary != null)
            {
                r.summary = summary;
            }
            r.closeDate = r.state == Closed ? new Date() : null;
            record(r, ActivityItemDataService.Type.STATE_CHANGED, old + " -> " + r.state);
        }
        else
        {
            r.reviewers.put(Caller.get(), action == Action.Complete);
            record(r, action == Action.Complete ? ActivityItemDataService.Type.REVIEWER_COMPLETED
                    : ActivityItemDataService.Type.REVIEWER_UNCOMPLETED, Caller.get());
        }
        return toData(r);
    }

    private void record(Review r, ActivityItemDataService.Type type, String text)
    {
        r.activity.add(new ActivityItemData(++activityIds, type, r.permId, user(Caller.get()), ZonedDateTime.now(), text));
    }

    private List<Review> byPermIds(Collection<String> permIds)
    {
        List<Review> found = new ArrayList<Review>();
        for (Review r : reviews.values())
        {
            if (permIds.contains(r.permId))
            {
                found.add(r);
            }
        }
        return found;
    }

    private List<ReviewerData> reviewers(Review r, Boolean completed)
    {
        List<ReviewerData> result = new ArrayList<ReviewerData>();
        for (Map.Entry<String, Boolean> e : r.reviewers.entrySet())
        {
            if (completed == null || completed.equals(e.getValue()))
            {
                UserData u = user(e.getKey());
                result.add(new ReviewerData(u.getUserName(), u.getDisplayName(), e.getValue()));
            }
        }
        return result;
    }

    /** the user's data as it is now; a name no longer known keeps its name */
    private UserData user(String name)
    {
        if (name == null)
        {
            return null;
        }
        FecruUser u = userManager.getUser(name);
        return new UserData(name, u == null || u.getDisplayName() == null ? name : u.getDisplayName(), null, null);
    }

    private ReviewData toData(Review r)
    {
        ReviewData d = new ReviewData();
        d.setPermaId(new PermId<ReviewData>(r.permId));
        d.setProjectKey(r.projectKey);
        d.setName(r.name);
        d.setDescription(r.description);
        d.setAuthor(user(r.author));
        d.setModerator(user(r.moderator));
        d.setCreator(user(r.creator));
        d.setSummary(r.summary);
        d.setState(r.state);
        d.setType(r.type);
        d.setAllowReviewersToJoin(r.allowReviewersToJoin);
        d.setMetricsVersion(r.metricsVersion);
        d.setCreateDate(r.createDate);
        d.setDueDate(r.dueDate);
        d.setCloseDate(r.closeDate);
        return d;
    }

    private DetailedReviewData toDetails(Review r)
    {
        PermId<ReviewData> permId = new PermId<ReviewData>(r.permId);
        DetailedReviewData d = new DetailedReviewData(toData(r));
        d.setReviewers(new Reviewers(reviewers(r, null)));
        d.setReviewItems(new ReviewItems(getReviewItemsForReview(permId)));
        d.setGeneralComments(new GeneralComments(getGeneralComments(permId, false)));
        d.setVersionedComments(new VersionedComments(getAllRevisionComments(permId, false)));
        d.setTransitions(new Transitions(allowed(r, true)));
        d.setActions(new Actions(allowed(r, false)));
        return d;
    }

    private List<ReviewData> toData(Collection<Review> found, boolean detailed)
    {
        List<ReviewData> result = new ArrayList<ReviewData>();
        for (Review r : found)
        {
            result.add(detailed ? toDetails(r) : toData(r));
        }
        return result;
    }
}

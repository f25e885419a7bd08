// Stand-in's own: the content of each review (items, uploaded files, patches) and its comments.
package standin;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentDataImpl;
import com.atlassian.crucible.spi.data.CrucibleRevisionData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.PatchGroupData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.atlassian.crucible.spi.rpc.FileDataImpl;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.PatchAnchorFailedException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fecru.activityitem.ActivityItemDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Items point at file revisions of {@link Repos} (or name uploaded or patched files). Whether a review
 * exists and may be seen is the ReviewService's answer; it is asked before this store is locked,
 * never while it is locked.
 */
public class ReviewContent
{
    /** most file revisions one request may add as changesets */
    private static final int MAX_CHANGESET_REVISIONS = 100;
    /** most items one review may hold */
    private static final int MAX_REVIEW_ITEMS = 500;

    private static final String READ = "READ";
    private static final String UNREAD = "UNREAD";
    private static final String LEAVE_UNREAD = "LEAVE_UNREAD";

    private final Repos repos;
    private final Users users;
    private ReviewService reviewService;

    private int lastItem;
    private int lastComment;
    private int lastPatch;
    /** item id -> item, in the order added */
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    /** patch id -> patch */
    private final Map<Integer, Patch> patches = new LinkedHashMap<Integer, Patch>();
    /** comment id -> comment (replies included), in the order added */
    private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();

    private static class Rev
    {
        String path;
        String revision;
        String commitType;
        String author;
        Date date;
        /** position in the repository's changesets; uploaded and patched revisions come last */
        int order = Integer.MAX_VALUE;
    }

    private static class Item
    {
        String id;
        String review;
        /** null for uploaded files and unanchored patches */
        String repo;
        Integer patch;
        /** oldest first */
        List<Rev> revs = new ArrayList<Rev>();
    }

    private static class Patch
    {
        int id;
        String review;
        String source;
        AnchorData anchor;
        List<String> files = new ArrayList<String>();
    }

    private static class Comment
    {
        String id;
        String review;
        /** null for a general comment */
        String item;
        Comment parent;
        List<Comment> replies = new ArrayList<Comment>();
        String message;
        String author;
        Date created;
        boolean draft;
        boolean defect;
        String fromLines;
        String toLines;
        /** user -> READ or LEAVE_UNREAD */
        Map<String, String> readStatus = new HashMap<String, String>();
    }

    public ReviewContent(Repos repos, Users users)
    {
        this.repos = repos;
        this.users = users;
    }

    public void setReviewService(ReviewService reviewService)
    {
        this.reviewService = reviewService;
    }

    // ---- what the review service and search ask

    public synchronized Set<String> permIdsHoldingChangeset(String repository, String csid)
    {
        Set<String> found = new TreeSet<String>();
        for (Item item : items.values())
        {
            if (repository != null && repository.equals(item.repo))
            {
                for (Rev rev : item.revs)
                {
                    if (rev.revision.equals(csid))
                    {
                        found.add(item.review);
                    }
                }
            }
        }
        return found;
    }

    public synchronized Set<String> permIdsHoldingPath(String repository, String path)
    {
        String dir = trim(path);
        Set<String> found = new TreeSet<String>();
        for (Item item : items.values())
        {
            if (repository != null && repository.equals(item.repo))
            {
                for (Rev rev : item.revs)
                {
                    if (dir.length() == 0 || rev.path.equals(dir) || rev.path.startsWith(dir + "/"))
                    {
                        found.add(item.review);
                    }
                }
            }
        }
        return found;
    }

    /** Forgets the content of a deleted review. */
    public synchronized void deleteReview(String permId)
    {
        items.values().removeIf(item -> item.review.equals(permId));
        comments.values().removeIf(comment -> comment.review.equals(permId));
        patches.values().removeIf(patch -> patch.review.equals(permId));
    }

    // ---- items

    public List<ReviewItemData> getItems(PermId<ReviewData> review)
    {
        String rid = review(review);
        synchronized (this)
        {
            List<ReviewItemData> list = new ArrayList<ReviewItemData>();
            for (Item item : items.values())
            {
                if (item.review.equals(rid))
                {
                    list.add(toData(item));
                }
            }
            return list;
        }
    }

    public FisheyeReviewItemData getItem(PermId<ReviewData> review, PermId<ReviewItemData> itemId)
    {
        String rid = review(review);
        synchronized (this)
        {
            return toData(item(rid, itemId));
        }
    }

    public FisheyeReviewItemData addFisheyeDiff(PermId<ReviewData> review, String repository, String fromPath,
                                                String fromRevision, String toPath, String toRevision)
    {
        String rid = review(review);
        requireUser();
        if (StringUtils.isEmpty(toPath) || StringUtils.isEmpty(toRevision))
        {
            throw new IllegalArgumentException("A review item needs toPath and toRevision");
        }
        synchronized (this)
        {
            Repo repo = repo(repository);
            Item item = new Item();
            if (!StringUtils.isEmpty(fromRevision))
            {
                item.revs.add(repoRev(repo, StringUtils.isEmpty(fromPath) ? toPath : fromPath, fromRevision));
            }
            item.revs.add(repoRev(repo, toPath, toRevision));
            sort(item.revs);
            checkRoom(rid, 1);
            return toData(add(rid, repo.name, item));
        }
    }

    public FisheyeReviewItemData addItem(PermId<ReviewData> review, FisheyeReviewItemData data)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("No review item given");
        }
        return addFisheyeDiff(review, data.getRepositoryName(), data.getFromPath(), data.getFromRevision(),
                data.getToPath(), data.getToRevision());
    }

    public ReviewData addRevisions(PermId<ReviewData> review, List<CrucibleRevisionData> revisions)
    {
        String rid = review(review);
        requireUser();
        if (revisions == null || revisions.isEmpty())
        {
            throw new IllegalArgumentException("No revisions given");
        }
        synchronized (this)
        {
            List<Item> made = new ArrayList<Item>();
            for (CrucibleRevisionData data : revisions)
            {
                Repo repo = repo(data.getSource());
                if (StringUtils.isEmpty(data.getPath()) || data.getRev() == null || data.getRev().isEmpty())
                {
                    throw new IllegalArgumentException("Each revision entry needs a path and at least one rev");
                }
                Item item = new Item();
                item.repo = repo.name;
                for (String rev : data.getRev())
                {
                    item.revs.add(repoRev(repo, data.getPath(), rev));
                }
                sort(item.revs);
                made.add(item);
            }
            checkRoom(rid, made.size());
            for (Item item : made)
            {
                add(rid, item.repo, item);
            }
        }
        return reviewService.getReview(review);
    }

    public FisheyeReviewItemData setItem(PermId<ReviewData> review, PermId<ReviewItemData> itemId,
                                         FisheyeReviewItemData data)
    {
        String rid = review(review);
        requireUser();
        synchronized (this)
        {
            Item item = item(rid, itemId);
            if (item.repo == null || item.patch != null)
            {
                throw new IllegalArgumentException("Only an item of repository revisions can be changed");
            }
            if (data.getRepositoryName() != null && !data.getRepositoryName().equals(item.repo))
            {
                throw new IllegalArgumentException("The repository of an item cannot be changed");
            }
            ReviewItemData now = toData(item);
            Repo repo = repo(item.repo);
            String toPath = StringUtils.defaultIfEmpty(data.getToPath(), now.getToPath());
            String toRevision = StringUtils.defaultIfEmpty(data.getToRevision(), now.getToRevision());
            String fromRevision = data.getFromRevision() != null ? data.getFromRevision() : now.getFromRevision();
            String fromPath = StringUtils.defaultIfEmpty(data.getFromPath(), StringUtils.defaultIfEmpty(now.getFromPath(), toPath));
            List<Rev> revs = new ArrayList<Rev>();
            if (!StringUtils.isEmpty(fromRevision))
            {
                revs.add(repoRev(repo, fromPath, fromRevision));
            }
            revs.add(repoRev(repo, toPath, toRevision));
            sort(revs);
            item.revs = revs;
            return toData(item);
        }
    }

    public FisheyeReviewItemData addItemRevisions(PermId<ReviewData> review, PermId<ReviewItemData> itemId,
                                                  List<String> revisions)
    {
        String rid = review(review);
        requireUser();
        if (revisions == null || revisions.isEmpty())
        {
            throw new IllegalArgumentException("No revisions provided.");
        }
        synchronized (this)
        {
            Item item = item(rid, itemId);
            if (item.repo == null || item.patch != null)
            {
                throw new IllegalArgumentException("Only an item of repository revisions takes revisions");
            }
            Repo repo = repo(item.repo);
            String path = item.revs.get(item.revs.size() - 1).path;
            for (String revision : revisions)
            {
                if (find(item.revs, revision) == null)
                {
                    item.revs.add(repoRev(repo, path, revision));
                }
            }
            sort(item.revs);
            return toData(item);
        }
    }

    public void removeItemRevisions(PermId<ReviewData> review, PermId<ReviewItemData> itemId, List<String> revisions)
    {
        String rid = review(review);
        requireUser();
        synchronized (this)
        {
            Item item = item(rid, itemId);
            List<Rev> left = new ArrayList<Rev>(item.revs);
            for (String revision : revisions)
            {
                Rev rev = find(left, revision);
                if (rev == null)
                {
                    throw new NotFoundException("Revision " + revision + " is not in " + itemId.getId());
                }
                left.remove(rev);
            }
            if (left.isEmpty())
            {
                throw new IllegalArgumentException("An item keeps at least one revision; remove the item instead");
            }
            item.revs = left;
        }
    }

    public void removeItem(PermId<ReviewData> review, PermId<ReviewItemData> itemId)
    {
        String rid = review(review);
        requireUser();
        synchronized (this)
        {
            Item item = item(rid, itemId);
            removeItem(item);
        }
    }

    private void removeItem(Item item)
    {
        items.remove(item.id);
        comments.values().removeIf(comment -> item.id.equals(comment.item));
    }

    // ---- uploaded files

    public FisheyeReviewItemData addFile(PermId<ReviewData> review, FileDataImpl file, FileDataImpl diff)
    {
        String rid = review(review);
        String user = requireUser();
        if (file == null)
        {
            throw new IllegalArgumentException("No file part was sent");
        }
        synchronized (this)
        {
            checkRoom(rid, 1);
            Item item = new Item();
            if (diff != null)
            {
                item.revs.add(uploaded(diff, "1", "Added", user));
            }
            item.revs.add(uploaded(file, item.revs.isEmpty() ? "1" : "2", item.revs.isEmpty() ? "Added" : "Modified", user));
            return toData(add(rid, null, item));
        }
    }

    private static Rev uploaded(FileDataImpl file, String revision, String commitType, String user)
    {
        // refuses an unknown charset
        file.getContentAsString();
        Rev rev = new Rev();
        rev.path = StringUtils.defaultIfEmpty(file.getName(), "file");
        rev.revision = revision;
        rev.commitType = commitType;
        rev.author = user;
        rev.date = new Date();
        return rev;
    }

    /** One item holding a snippet review's text, as an uploaded file named fileName. */
    public FisheyeReviewItemData addSnippet(PermId<ReviewData> review, String snippet, String fileName)
    {
        String rid = review(review);
        String user = requireUser();
        synchronized (this)
        {
            // The snippet argument is never stored. The item names the file, or "snippet" when no
            // name is given, but holds none of the pasted text. A real Crucible snippet review
            // shows that text as the item's content.
            Rev rev = new Rev();
            rev.path = StringUtils.defaultIfEmpty(fileName, "snippet");
            rev.revision = "1";
            rev.commitType = "Added";
            rev.author = user;
            rev.date = new Date();
            Item item = new Item();
            item.revs.add(rev);
            return toData(add(rid, null, item));
        }
    }

    // ---- patches

    public ReviewData addPatch(PermId<ReviewData> review, String patch, AnchorData anchor, String source)
    {
        String rid = review(review);
        String user = requireUser();
        if (StringUtils.isBlank(patch))
        {
            throw new IllegalArgumentException("No patch given");
        }
        // Only the old and new file names are taken from the patch. Its hunks are neither kept nor
        // applied, so each "patch-N" revision here has no content. Real Crucible keeps the patch
        // and shows it applied to the files it names.
        List<String[]> files = parsePatch(patch);
        if (files.isEmpty())
        {
            throw new IllegalArgumentException("The patch names no files");
        }
        synchronized (this)
        {
            boolean anchored = anchor != null && !StringUtils.isEmpty(anchor.getAnchorRepository());
            Repo repo = anchored ? repos.get(anchor.getAnchorRepository()) : null;
            if (anchored && repo == null)
            {
                throw new PatchAnchorFailedException("No repository " + anchor.getAnchorRepository() + " to anchor the patch to");
            }
            checkRoom(rid, files.size());
            Patch p = new Patch();
            p.id = ++lastPatch;
            p.review = rid;
            p.source = source;
            p.anchor = anchor;
            List<Item> made = new ArrayList<Item>();
            for (String[] file : files)
            {
                String from = file[0] == null ? null : anchored ? anchorPath(anchor, file[0]) : file[0];
                String to = file[1] == null ? from : anchored ? anchorPath(anchor, file[1]) : file[1];
                Item item = new Item();
                item.patch = p.id;
                if (anchored)
                {
                    item.repo = repo.name;
                    if (from != null)
                    {
                        List<Rev> history = history(repo, from);
                        Rev base = history.isEmpty() ? null : history.get(history.size() - 1);
                        if (base == null || "Deleted".equals(base.commitType))
                        {
                            throw new PatchAnchorFailedException("The patch changes " + from + ", which is not in " + repo.name);
                        }
                        item.revs.add(base);
                    }
                }
                Rev rev = new Rev();
                rev.path = to;
                rev.revision = "patch-" + p.id;
                rev.commitType = file[0] == null ? "Added" : file[1] == null ? "Deleted" : "Modified";
                rev.author = user;
                rev.date = new Date();
                item.revs.add(rev);
                made.add(item);
                p.files.add(to);
            }
            patches.put(p.id, p);
            for (Item item : made)
            {
                add(rid, item.repo, item);
            }
        }
        return reviewService.getReview(review);
    }

    /** Each file the unified diff names: {old path or null, new path or null}. */
    private static List<String[]> parsePatch(String patch)
    {
        List<String[]> files = new ArrayList<String[]>();
        String[] lines = patch.split("\r?\n");
        for (int i = 0; i + 1 < lines.length; i++)
        {
            if (lines[i].startsWith("--- ") && lines[i + 1].startsWith("+++ "))
            {
                String from = diffPath(lines[i]);
                String to = diffPath(lines[i + 1]);
                if (from != null || to != null)
                {
                    files.add(new String[] {from, to});
                }
                i++;
            }
        }
        return files;
    }

    private static String diffPath(String line)
    {
        String path = line.substring(4);
        int tab = path.indexOf('\t');
        path = (tab >= 0 ? path.substring(0, tab) : path).trim();
        return path.equals("/dev/null") || path.length() == 0 ? null : path;
    }

    private static String anchorPath(AnchorData anchor, String path)
    {
        String[] parts = trim(path).split("/");
        if (anchor.getStripCount() >= parts.length)
        {
            throw new PatchAnchorFailedException("Cannot strip " + anchor.getStripCount() + " parts from " + path);
        }
        String stripped = StringUtils.join(parts, "/", anchor.getStripCount(), parts.length);
        String base = trim(anchor.getAnchorPath());
        return base.length() == 0 ? stripped : base + "/" + stripped;
    }

    public List<PatchGroupData> getPatches(PermId<ReviewData> review)
    {
        String rid = review(review);
        synchronized (this)
        {
            return patchesOf(rid);
        }
    }

    public List<PatchGroupData> removePatch(PermId<ReviewData> review, Integer patchId)
    {
        String rid = review(review);
        requireUser();
        synchronized (this)
        {
            Patch patch = patchId == null ? null : patches.get(patchId);
            if (patch == null || !patch.review.equals(rid))
            {
                throw new NotFoundException("Patch " + patchId + " not found in review " + rid);
            }
            patches.remove(patchId);
            for (Item item : new ArrayList<Item>(items.values()))
            {
                if (patchId.equals(item.patch))
                {
                    removeItem(item);
                }
            }
            return patchesOf(rid);
        }
    }

    private List<PatchGroupData> patchesOf(String rid)
    {
        List<PatchGroupData> list = new ArrayList<PatchGroupData>();
        for (Patch p : patches.values())
        {
            if (p.review.equals(rid))
            {
                list.add(new PatchGroupData(p.id, p.source, p.anchor, new ArrayList<String>(p.files)));
            }
        }
        return list;
    }

    // ---- changesets

    public void checkChangesetSize(List<ChangesetData> changesets, String repository)
    {
        if (StringUtils.isEmpty(repository))
        {
            throw new IllegalArgumentException("You need to specify a repository name");
        }
        synchronized (this)
        {
            changesets(repo(repository), changesets);
        }
    }

    public ReviewData addChangesets(PermId<ReviewData> review, String repository, List<ChangesetData> changesets)
    {
        String rid = review(review);
        requireUser();
        if (StringUtils.isEmpty(repository))
        {
            throw new IllegalArgumentException("You need to specify a repository name");
        }
        synchronized (this)
        {
            Repo repo = repo(repository);
            List<Repo.Changeset> found = changesets(repo, changesets);
            List<Item> made = new ArrayList<Item>();
            for (Repo.Changeset cs : found)
            {
                for (Repo.Change change : cs.changes)
                {
                    Item item = new Item();
                    item.revs.add(repoRev(repo, change.path, cs.id));
                    made.add(item);
                }
            }
            checkRoom(rid, made.size());
            for (Item item : made)
            {
                add(rid, repo.name, item);
            }
        }
        return reviewService.getReview(review);
    }

    /** The named changesets of the repository, refused when they hold too many file revisions. */
    private List<Repo.Changeset> changesets(Repo repo, List<ChangesetData> changesets)
    {
        List<Repo.Changeset> found = new ArrayList<Repo.Changeset>();
        int revisions = 0;
        if (changesets != null)
        {
            for (ChangesetData data : changesets)
            {
                Repo.Changeset cs = changeset(repo, data == null ? null : data.getId());
                found.add(cs);
                revisions += cs.changes.size();
            }
        }
        if (revisions > MAX_CHANGESET_REVISIONS)
        {
            throw new ChangeSetContentTooLargeException("The changesets hold " + revisions
                    + " file revisions; at most " + MAX_CHANGESET_REVISIONS + " can be added at once");
        }
        return found;
    }

    private static Repo.Changeset changeset(Repo repo, String id)
    {
        for (Repo.Changeset cs : repo.changesets)
        {
            if (cs.id.equals(id))
            {
                return cs;
            }
        }
        throw new NotFoundException("Changeset " + id + " not found in repository " + repo.name);
    }

    // ---- comments

    public List<GeneralCommentData> getGeneralComments(PermId<ReviewData> review, boolean render)
    {
        String rid = review(review);
        synchronized (this)
        {
            List<GeneralCommentData> list = new ArrayList<GeneralCommentData>();
            for (Comment c : comments.values())
            {
                if (c.review.equals(rid) && c.item == null && c.parent == null && visible(c))
                {
                    list.add((GeneralCommentData) toData(c, render));
                }
            }
            return list;
        }
    }

    /** Top-level comments of every item of the review. */
    public List<VersionedLineCommentData> getVersionedComments(PermId<ReviewData> review, boolean render)
    {
        String rid = review(review);
        synchronized (this)
        {
            return versioned(rid, null, render);
        }
    }

    public List<VersionedLineCommentData> getItemComments(PermId<ReviewItemData> itemId, boolean render)
    {
        String rid = reviewOfItem(itemId);
        synchronized (this)
        {
            return versioned(rid, item(rid, itemId).id, render);
        }
    }

    private List<VersionedLineCommentData> versioned(String rid, String itemId, boolean render)
    {
        List<VersionedLineCommentData> list = new ArrayList<VersionedLineCommentData>();
        for (Comment c : comments.values())
        {
            if (c.review.equals(rid) && c.item != null && c.parent == null && visible(c)
                    && (itemId == null || itemId.equals(c.item)))
            {
                list.add((VersionedLineCommentData) toData(c, render));
            }
        }
        return list;
    }

    public GeneralCommentData addGeneralComment(PermId<ReviewData> review, GeneralCommentData data)
    {
        String rid = review(review);
        String user = requireUser();
        GeneralCommentData added;
        synchronized (this)
        {
            added = (GeneralCommentData) toData(add(newComment(user, rid, null, null, data)), false);
        }
        return published(rid, added);
    }

    public VersionedLineCommentData addVersionedComment(PermId<ReviewItemData> itemId, VersionedLineCommentData data)
    {
        String rid = reviewOfItem(itemId);
        String user = requireUser();
        VersionedLineCommentData added;
        synchronized (this)
        {
            Comment c = newComment(user, rid, item(rid, itemId).id, null, data);
            c.fromLines = data.getFromLineRange();
            c.toLines = data.getToLineRange();
            // rendered: the plugin answers with this one as it is, not re-read
            added = (VersionedLineCommentData) toData(add(c), true);
        }
        return published(rid, added);
    }

    public GeneralCommentData addReply(PermId<CommentData> parentId, GeneralCommentData data)
    {
        String rid = reviewOfComment(parentId);
        String user = requireUser();
        GeneralCommentData added;
        synchronized (this)
        {
            Comment parent = comment(parentId);
            Comment c = add(newComment(user, rid, parent.item, parent, data));
            parent.replies.add(c);
            added = (GeneralCommentData) toData(c, false);
        }
        return published(rid, added);
    }

    /** Records the comment in the review's activity once it is no draft. */
    private <T extends CommentDataImpl> T published(String rid, T comment)
    {
        if (!comment.isDraft())
        {
            reviewService.recordActivity(new PermId<ReviewData>(rid), ActivityItemDataService.Type.COMMENT_ADDED,
                    comment.getMessage());
        }
        return comment;
    }

    public CommentData getComment(PermId<CommentData> commentId, boolean render)
    {
        reviewOfComment(commentId);
        synchronized (this)
        {
            return toData(comment(commentId), render);
        }
    }

    public List<GeneralCommentData> getReplies(PermId<CommentData> commentId, boolean render)
    {
        reviewOfComment(commentId);
        synchronized (this)
        {
            List<GeneralCommentData> list = new ArrayList<GeneralCommentData>();
            for (Comment reply : comment(commentId).replies)
            {
                if (visible(reply))
                {
                    list.add((GeneralCommentData) toData(reply, render));
                }
            }
            return list;
        }
    }

    public void updateComment(PermId<CommentData> commentId, CommentDataImpl data)
    {
        reviewOfComment(commentId);
        String user = requireUser();
        if (data == null || StringUtils.isBlank(data.getMessage()))
        {
            throw new IllegalArgumentException("A comment needs a message");
        }
        synchronized (this)
        {
            Comment c = ownComment(commentId, user);
            c.message = data.getMessage();
            c.defect = data.isDefectRaised();
        }
    }

    public void removeComment(PermId<CommentData> commentId)
    {
        reviewOfComment(commentId);
        String user = requireUser();
        synchronized (this)
        {
            Comment c = ownComment(commentId, user);
            if (c.parent != null)
            {
                c.parent.replies.remove(c);
            }
            forget(c);
        }
    }

    private void forget(Comment c)
    {
        comments.remove(c.id);
        for (Comment reply : c.replies)
        {
            forget(reply);
        }
    }

    public void postComments(PermId<ReviewData> review)
    {
        String rid = review(review);
        String user = requireUser();
        List<CommentDataImpl> posted = new ArrayList<CommentDataImpl>();
        synchronized (this)
        {
            for (Comment c : comments.values())
            {
                if (c.review.equals(rid) && user.equals(c.author) && c.draft)
                {
                    c.draft = false;
                    posted.add(toData(c, false));
                }
            }
        }
        for (CommentDataImpl c : posted)
        {
            published(rid, c);
        }
    }

    public void postComment(PermId<CommentData> commentId)
    {
        String rid = reviewOfComment(commentId);
        String user = requireUser();
        CommentDataImpl posted = null;
        synchronized (this)
        {
            Comment c = ownComment(commentId, user);
            if (c.draft)
            {
                c.draft = false;
                posted = toData(c, false);
            }
        }
        if (posted != null)
        {
            published(rid, posted);
        }
    }

    public void markAllCommentsAsRead(PermId<ReviewData> review)
    {
        String rid = review(review);
        String user = requireUser();
        synchronized (this)
        {
            for (Comment c : comments.values())
            {
                if (c.review.equals(rid) && visible(c))
                {
                    c.readStatus.put(user, READ);
                }
            }
        }
    }

    public void markCommentAsRead(PermId<CommentData> commentId)
    {
        mark(commentId, READ);
    }

    public void markCommentAsLeaveUnread(PermId<CommentData> commentId)
    {
        mark(commentId, LEAVE_UNREAD);
    }

    private void mark(PermId<CommentData> commentId, String status)
    {
        reviewOfComment(commentId);
        String user = requireUser();
        synchronized (this)
        {
            comment(commentId).readStatus.put(user, status);
        }
    }

    private Comment newComment(String user, String rid, String itemId, Comment parent, CommentDataImpl data)
    {
        if (data == null || StringUtils.isBlank(data.getMessage()))
        {
            throw new IllegalArgumentException("A comment needs a message");
        }
        Comment c = new Comment();
        c.review = rid;
        c.item = itemId;
        c.parent = parent;
        c.message = data.getMessage();
        c.author = user;
        c.created = new Date();
        c.draft = data.isDraft();
        c.defect = data.isDefectRaised();
        return c;
    }

    private Comment add(Comment c)
    {
        c.id = "CMT:" + ++lastComment;
        comments.put(c.id, c);
        return c;
    }

    private Comment comment(PermId<CommentData> commentId)
    {
        Comment c = commentId == null ? null : comments.get(commentId.getId());
        if (c == null || !visible(c))
        {
            throw new NotFoundException("Comment " + (commentId == null ? null : commentId.getId()) + " not found");
        }
        return c;
    }

    private Comment ownComment(PermId<CommentData> commentId, String user)
    {
        Comment c = comment(commentId);
        if (!user.equals(c.author))
        {
            throw new NotPermittedException("Only its author can change comment " + c.id);
        }
        return c;
    }

    /** A draft is seen by its author alone. */
    private static boolean visible(Comment c)
    {
        return !c.draft || c.author.equals(Caller.get());
    }

    private CommentDataImpl toData(Comment c, boolean render)
    {
        CommentDataImpl data;
        if (c.item != null && c.parent == null)
        {
            VersionedLineCommentData v = new VersionedLineCommentData();
            v.setReviewItemId(new PermId<ReviewItemData>(c.item));
            v.setFromLineRange(c.fromLines);
            v.setToLineRange(c.toLines);
            data = v;
        }
        else
        {
            data = new GeneralCommentData();
        }
        data.setPermaId(new PermId<CommentData>(c.id));
        data.setMessage(c.message);
        if (render)
        {
            data.setMessageAsHtml("<p>" + StringEscapeUtils.escapeHtml(c.message).replace("\n", "<br />") + "</p>");
        }
        data.setDraft(c.draft);
        data.setDefectRaised(c.defect);
        data.setUser(userData(c.author));
        data.setCreateDate(c.created);
        String caller = Caller.get();
        if (caller != null)
        {
            String status = c.readStatus.get(caller);
            data.setReadStatus(status != null ? status : caller.equals(c.author) ? READ : UNREAD);
        }
        for (Comment reply : c.replies)
        {
            if (visible(reply))
            {
                data.getReplies().add(toData(reply, render));
            }
        }
        return data;
    }

    private UserData userData(String name)
    {
        Users.User user = users.user(name);
        return new UserData(name, user == null ? name : user.displayName, null, null);
    }

    // ---- shared

    /** The review's perm id, once the review service has found it for the caller. */
    private String review(PermId<ReviewData> review)
    {
        if (review == null || review.getId() == null)
        {
            throw new NotFoundException("No review given");
        }
        reviewService.getReview(review);
        return review.getId();
    }

    private String reviewOfItem(PermId<ReviewItemData> itemId)
    {
        String rid;
        synchronized (this)
        {
            Item item = itemId == null ? null : items.get(itemId.getId());
            if (item == null)
            {
                throw new NotFoundException("Review item " + (itemId == null ? null : itemId.getId()) + " not found");
            }
            rid = item.review;
        }
        return review(new PermId<ReviewData>(rid));
    }

    private String reviewOfComment(PermId<CommentData> commentId)
    {
        String rid;
        synchronized (this)
        {
            rid = comment(commentId).review;
        }
        return review(new PermId<ReviewData>(rid));
    }

    private static String requireUser()
    {
        String user = Caller.get();
        if (user == null)
        {
            throw new NotPermittedException("Sign in to change a review");
        }
        return user;
    }

    private Item item(String rid, PermId<ReviewItemData> itemId)
    {
        Item item = itemId == null ? null : items.get(itemId.getId());
        if (item == null || !item.review.equals(rid))
        {
            throw new NotFoundException((itemId == null ? null : itemId.getId()) + " not found under " + rid);
        }
        return item;
    }

    private Item add(String rid, String repo, Item item)
    {
        item.id = "CRF:" + ++lastItem;
        item.review = rid;
        item.repo = repo;
        items.put(item.id, item);
        return item;
    }

    private void checkRoom(String rid, int more)
    {
        int count = 0;
        for (Item item : items.values())
        {
            count += item.review.equals(rid) ? 1 : 0;
        }
        if (count + more > MAX_REVIEW_ITEMS)
        {
            throw new ReviewContentTooLargeException("A review holds at most " + MAX_REVIEW_ITEMS + " items");
        }
    }

    private Repo repo(String name)
    {
        if (StringUtils.isEmpty(name))
        {
            throw new IllegalArgumentException("You need to specify a repository name");
        }
        Repo repo = repos.get(name);
        if (repo == null)
        {
            throw new NotFoundException("Repository " + name + " not found");
        }
        return repo;
    }

    /** Every revision of the path in the repository, oldest first. */
    private static List<Rev> history(Repo repo, String path)
    {
        String p = trim(path);
        List<Rev> revs = new ArrayList<Rev>();
        for (int i = 0; i < repo.changesets.size(); i++)
        {
            Repo.Changeset cs = repo.changesets.get(i);
            for (Repo.Change change : cs.changes)
            {
                if (trim(change.path).equals(p))
                {
                    Rev rev = new Rev();
                    rev.path = p;
                    rev.revision = cs.id;
                    rev.commitType = StringUtils.capitalize(change.action);
                    rev.author = cs.author;
                    rev.date = new Date(cs.date);
                    rev.order = i;
                    revs.add(rev);
                }
            }
        }
        return revs;
    }

    private static Rev repoRev(Repo repo, String path, String revision)
    {
        Rev rev = find(history(repo, path), revision);
        if (rev == null)
        {
            throw new NotFoundException("No revision " + revision + " of " + path + " in repository " + repo.name);
        }
        return rev;
    }

    private static Rev find(List<Rev> revs, String revision)
    {
        for (Rev rev : revs)
        {
            if (rev.revision.equals(revision))
            {
                return rev;
            }
        }
        return null;
    }

    /** Oldest first, each file revision once. */
    private static void sort(List<Rev> revs)
    {
        Collections.sort(revs, new Comparator<Rev>()
        {
            public int compare(Rev a, Rev b)
            {
                return Integer.compare(a.order, b.order);
            }
        });
        for (int i = revs.size() - 1; i > 0; i--)
        {
            if (revs.get(i).revision.equals(revs.get(i - 1).revision) && revs.get(i).path.equals(revs.get(i - 1).path))
            {
                revs.remove(i);
            }
        }
    }

    private static String trim(String path)
    {
        return path == null ? "" : StringUtils.strip(path.trim(), "/");
    }

    private FisheyeReviewItemData toData(Item item)
    {
        Rev to = item.revs.get(item.revs.size() - 1);
        Rev from = item.revs.size() > 1 ? item.revs.get(0) : null;
        if (from == null && item.repo != null && item.patch == null && repos.get(item.repo) != null)
        {
            List<Rev> history = history(repos.get(item.repo), to.path);
            int at = history.indexOf(find(history, to.revision));
            from = at > 0 ? history.get(at - 1) : null;
        }
        FisheyeReviewItemData data = new FisheyeReviewItemData();
        data.setPermId(new PermId<ReviewItemData>(item.id));
        data.setRepositoryName(item.repo);
        data.setFromPath(from == null ? null : from.path);
        data.setFromRevision(from == null ? null : from.revision);
        data.setToPath(to.path);
        data.setToRevision(to.revision);
        data.setFileType("File");
        data.setCommitType(to.commitType);
        data.setAuthorName(to.author);
        data.setCommitDate(to.date);
        for (Rev rev : item.revs)
        {
            data.getExpandedRevisions().add(new ReviewItemRevisionData(rev.path, rev.revision, rev.commitType));
        }
        return data;
    }
}

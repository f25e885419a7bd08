/*
 * Tests the comment resources of a review over HTTP. It covers general comments, comments on
 * review items, nested replies, drafts and publishing, per-user read status, and the 404 or 400
 * answers for ids that belong to another review or thread. Most requests go through two helpers.
 * comment posts, checks the 201, the Location header and the rendered HTML, and returns the new
 * perm id; get demands a 200 and parses the body. Reviews come from ReviewFixture.create, or from
 * ReviewItemsTest.reviewWithItem for item comments. BOB acts as a second user, so visibility and
 * permission rules can be told apart from those of admin, the author.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.BOB;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.REVIEWS;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.json;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReviewCommentsTest
{
    /**
     * Makes BOB's account before any test posts or reads as him.
     */
    @BeforeClass
    public static void users()
    {
        ReviewFixture.users();
    }

    /** adds a comment (or a reply, under "comments/{id}/replies") as the caller, answered rendered; returns its id */
    static String comment(Http caller, String path, String json)
    {
        // path is relative to REVIEWS, for example the review id followed by /comments.
        Resp resp = caller.post(REVIEWS + "/" + path, json);
        assertEquals(resp.body, 201, resp.status);
        String id = json(resp).get("permaId").get("id").getTextValue();
        // Location must end with the posted path, a slash and the new id.
        assertTrue(resp.header("Location").endsWith(path + "/" + id));
        // Create answers include rendered HTML; a plain get leaves it out unless render=true is
        // given.
        assertTrue(json(resp).has("messageAsHtml"));
        return id;
    }

    /**
     * Fails on any status but 200, so checks expecting 403 or 404 make the raw call instead.
     */
    static JsonNode get(Http caller, String path)
    {
        Resp resp = caller.get(REVIEWS + "/" + path);
        assertEquals(resp.body, 200, resp.status);
        return json(resp);
    }

    @Test
    public void addGeneralCommentAndList()
    {
        String review = ReviewFixture.create("");
        // Markup in a message is escaped rather than rendered: <good> becomes &lt;good&gt; inside
        // a paragraph.
        Resp resp = admin().post(REVIEWS + "/" + review + "/comments", "{\"message\":\"Looks <good>\"}");
        assertEquals(resp.body, 201, resp.status);
        assertEquals("<p>Looks &lt;good&gt;</p>", json(resp).get("messageAsHtml").getTextValue());
        // The list returns the raw message, not the escaped form.
        assertEquals(Arrays.asList("Looks <good>"), texts(get(admin(), review + "/comments/general").get("comments"), "message"));
        // The combined comments resource groups comments by kind; a general comment lands in
        // generalCommentData.
        assertEquals(1, get(admin(), review + "/comments").get("generalCommentData").size());
    }

    @Test
    public void addVersionedCommentAndList()
    {
        String[] ids = ReviewItemsTest.reviewWithItem();
        String id = comment(admin(), ids[0] + "/reviewitems/" + ids[1] + "/comments", "{\"message\":\"line 2\",\"toLineRange\":\"2\"}");
        JsonNode versioned = get(admin(), ids[0] + "/comments/versioned").get("comments");
        // The review-wide versioned list links each comment to its item through reviewItemId.
        assertEquals(Arrays.asList(id), texts(versioned, "permaId", "id"));
        assertEquals(Arrays.asList(ids[1]), texts(versioned, "reviewItemId", "id"));
        assertEquals("2", get(admin(), ids[0] + "/reviewitems/" + ids[1] + "/comments").get("comments").get(0)
                .get("toLineRange").getTextValue());
        // Item comments land in versionedLineCommentData of the combined resource.
        assertEquals(1, get(admin(), ids[0] + "/comments").get("versionedLineCommentData").size());
    }

    @Test
    public void getUpdateAndRemove()
    {
        String review = ReviewFixture.create("");
        String id = comment(admin(), review + "/comments", "{\"message\":\"first\"}");
        String path = review + "/comments/" + id;
        // A plain get leaves out messageAsHtml, unlike the create response.
        assertNull(get(admin(), path).get("messageAsHtml"));
        // An update is a POST to the comment's path and answers 204. The JSON escape \n arrives as
        // a real newline.
        assertEquals(204, admin().post(REVIEWS + "/" + path, "{\"message\":\"a\\nb\"}").status);
        // With render=true, the newline is rendered as <br /> inside the paragraph.
        assertEquals("<p>a<br />b</p>", get(admin(), path + "?render=true").get("messageAsHtml").getTextValue());
        // BOB is not the author, so his delete is refused with 403, while admin's succeeds.
        assertEquals(403, BOB.delete(REVIEWS + "/" + path).status);
        assertEquals(204, admin().delete(REVIEWS + "/" + path).status);
        assertEquals(404, admin().get(REVIEWS + "/" + path).status);
    }

    @Test
    public void repliesAtAnyDepth()
    {
        String review = ReviewFixture.create("");
        String top = comment(admin(), review + "/comments", "{\"message\":\"top\"}");
        String reply = comment(BOB, review + "/comments/" + top + "/replies", "{\"message\":\"reply\"}");
        // Three levels of nesting: admin's top comment, BOB's reply to it, and admin's reply to
        // that reply.
        String deep = comment(admin(), review + "/comments/" + reply + "/replies", "{\"message\":\"deep\"}");
        // A replies list holds only direct children, so deep does not appear under top.
        assertEquals(Arrays.asList("reply"), texts(get(admin(), review + "/comments/" + top + "/replies").get("comments"), "message"));
        // The path names top, the thread root, instead of deep's direct parent reply; the test
        // expects it to resolve.
        String deepPath = REVIEWS + "/" + review + "/comments/" + top + "/replies/" + deep;
        assertEquals(204, admin().post(deepPath, "{\"message\":\"deeper\"}").status);
        JsonNode thread = get(admin(), review + "/comments/" + top);
        // A thread get nests each comment's replies inside it.
        assertEquals("deeper", thread.get("replies").get(0).get("replies").get(0).get("message").getTextValue());
        assertEquals(204, admin().delete(deepPath).status);
        // Deleting deep empties the replies of its direct parent.
        assertEquals(0, get(admin(), review + "/comments/" + reply + "/replies").get("comments").size());
    }

    @Test
    public void publishDrafts()
    {
        String review = ReviewFixture.create("");
        // The draft flag keeps the comment visible only to its author until it is published.
        String one = comment(admin(), review + "/comments", "{\"message\":\"draft one\",\"draft\":true}");
        comment(admin(), review + "/comments", "{\"message\":\"draft two\",\"draft\":true}");
        // Drafts are hidden from other users, both in lists and when fetched by id (404).
        assertEquals(0, get(BOB, review + "/comments/general").get("comments").size());
        assertEquals(404, BOB.get(REVIEWS + "/" + review + "/comments/" + one).status);
        // Publishing by id takes no body and releases only that draft.
        assertEquals(204, admin().post(REVIEWS + "/" + review + "/publish/" + one, null).status);
        assertEquals(Arrays.asList("draft one"), texts(get(BOB, review + "/comments/general").get("comments"), "message"));
        // Publishing without an id releases the caller's remaining draft too, giving two.
        assertEquals(204, admin().post(REVIEWS + "/" + review + "/publish", null).status);
        assertEquals(2, get(BOB, review + "/comments/general").get("comments").size());
    }

    @Test
    public void readState()
    {
        String review = ReviewFixture.create("");
        String one = comment(admin(), review + "/comments", "{\"message\":\"one\"}");
        String two = comment(admin(), review + "/comments", "{\"message\":\"two\"}");
        String path = REVIEWS + "/" + review + "/comments/";
        // Read status is kept per caller, and BOB's own get leaves it UNREAD.
        assertEquals("UNREAD", get(BOB, review + "/comments/" + one).get("readStatus").getTextValue());
        // The mark actions answer with the comment and its new status.
        assertEquals("READ", json(BOB.post(path + one + "/markAsRead", null)).get("readStatus").getTextValue());
        assertEquals("LEAVE_UNREAD", json(BOB.post(path + two + "/markAsLeaveUnread", null)).get("readStatus").getTextValue());
        // markAllAsRead answers 200 with the comments grouped by kind. Both become READ, including
        // the one marked LEAVE_UNREAD.
        Resp all = BOB.post(path + "markAllAsRead", null);
        assertEquals(all.body, 200, all.status);
        assertEquals(Arrays.asList("READ", "READ"), texts(json(all).get("generalComments").get("comments"), "readStatus"));
    }

    @Test
    public void commentConsistency()
    {
        String review = ReviewFixture.create("");
        // A second review, so that ids can be sent under the wrong review.
        String other = ReviewFixture.create("");
        String first = comment(admin(), review + "/comments", "{\"message\":\"first\"}");
        String second = comment(admin(), review + "/comments", "{\"message\":\"second\"}");
        String reply = comment(admin(), review + "/comments/" + first + "/replies", "{\"message\":\"reply\"}");
        // a comment of another review
        assertEquals(404, admin().get(REVIEWS + "/" + other + "/comments/" + first).status);
        assertEquals(404, admin().post(REVIEWS + "/" + other + "/comments/" + first + "/replies", "{\"message\":\"x\"}").status);
        assertEquals(404, admin().post(REVIEWS + "/" + other + "/publish/" + first, null).status);
        // a reply under another comment
        assertEquals(404, admin().post(REVIEWS + "/" + review + "/comments/" + second + "/replies/" + reply, "{\"message\":\"x\"}").status);
        // reply hangs under first, so it cannot be deleted when addressed under second.
        assertEquals(404, admin().delete(REVIEWS + "/" + review + "/comments/" + second + "/replies/" + reply).status);
        // a comment without a message
        assertEquals(400, admin().post(REVIEWS + "/" + review + "/comments", "{\"message\":\"\"}").status);
    }
}

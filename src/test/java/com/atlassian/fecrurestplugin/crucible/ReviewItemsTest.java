/*
 * Tests the review-item resources over HTTP: adding a diff or a single file, adding revisions by
 * source and path, changing an item's revisions, fetching and deleting an item, and the 400 or 404
 * answers for foreign ids and bad input. reviewWithItem builds a review holding the MAIN_DIFF item
 * and returns both ids, and items lists a review's items. Both helpers are shared with the comment
 * and patch tests. The revisions and repository names are expected to exist, or for norepo and zzz
 * not to exist, on the server under test.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.fecrurestplugin.Resp;

import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.REVIEWS;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.create;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.json;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReviewItemsTest
{
    /**
     * A diff of one path between two revisions. itemRules makes its bad variants by replacing text
     * in it.
     */
    static final String MAIN_DIFF = "{\"repositoryName\":\"gitrepo\",\"fromPath\":\"src/Main.java\",\"fromRevision\":\"a1a1a1\","
            + "\"toPath\":\"src/Main.java\",\"toRevision\":\"b2b2b2\"}";

    /** a new review holding the diff of src/Main.java a1a1a1 to b2b2b2; returns {review, item} */
    static String[] reviewWithItem()
    {
        // The comma-led fragment follows create's splicing rule.
        String review = create(",\"name\":\"items\"");
        Resp added = admin().post(REVIEWS + "/" + review + "/reviewitems", MAIN_DIFF);
        assertEquals(added.body, 201, added.status);
        // Item ids sit under permId, while review ids sit under permaId.
        String item = json(added).get("permId").get("id").getTextValue();
        assertTrue(added.header("Location").endsWith("/" + review + "/reviewitems/" + item));
        return new String[] {review, item};
    }

    static JsonNode items(String review)
    {
        Resp resp = admin().get(REVIEWS + "/" + review + "/reviewitems");
        assertEquals(resp.body, 200, resp.status);
        // Returns the reviewItem array, with entries in the server's order.
        return json(resp).get("reviewItem");
    }

    @Test
    public void addDiffAndList()
    {
        String review = reviewWithItem()[0];
        JsonNode item = items(review).get(0);
        assertEquals("gitrepo", item.get("repositoryName").getTextValue());
        assertEquals("a1a1a1", item.get("fromRevision").getTextValue());
        assertEquals("b2b2b2", item.get("toRevision").getTextValue());
        // With the same path on both sides, the item is reported as Modified.
        assertEquals("Modified", item.get("commitType").getTextValue());
    }

    @Test
    public void addRevisions()
    {
        String review = create(",\"name\":\"revisions\"");
        // The rev list names c3c3c3 twice. The item expands to a1a1a1 and c3c3c3, so the duplicate
        // is dropped and a1a1a1 comes first although it is listed second. This add answers 200,
        // not 201.
        Resp resp = admin().post(REVIEWS + "/" + review + "/reviewitems/revisions",
                "{\"revisionData\":[{\"source\":\"gitrepo\",\"path\":\"README.md\",\"rev\":[\"c3c3c3\",\"a1a1a1\",\"c3c3c3\"]}]}");
        assertEquals(resp.body, 200, resp.status);
        JsonNode item = items(review).get(0);
        assertEquals(Arrays.asList("a1a1a1", "c3c3c3"), texts(item.get("expandedRevisions"), "revision"));
    }

    @Test
    public void addOneItemAndUpdateIt()
    {
        String review = create(",\"name\":\"details\"");
        // Only toRevision d4d4d4 is given; the answer is expected to fill fromRevision with b2b2b2
        // on its own.
        Resp added = admin().post(REVIEWS + "/" + review + "/reviewitems/details",
                "{\"repositoryName\":\"gitrepo\",\"toPath\":\"src/Main.java\",\"toRevision\":\"d4d4d4\"}");
        assertEquals(added.body, 201, added.status);
        String item = json(added).get("permId").get("id").getTextValue();
        assertTrue(added.header("Location").endsWith("/reviewitems/" + item));
        assertEquals("b2b2b2", json(added).get("fromRevision").getTextValue());
        // PUT on details changes both revisions and answers 200 with the updated item.
        Resp updated = admin().put(REVIEWS + "/" + review + "/reviewitems/" + item + "/details",
                "{\"fromRevision\":\"a1a1a1\",\"toRevision\":\"b2b2b2\"}");
        assertEquals(updated.body, 200, updated.status);
        assertEquals("a1a1a1", json(updated).get("fromRevision").getTextValue());
        assertEquals("b2b2b2", json(admin().get(REVIEWS + "/" + review + "/reviewitems/" + item)).get("toRevision").getTextValue());
    }

    @Test
    public void addAndRemoveRevisionsOfAnItem()
    {
        String[] ids = reviewWithItem();
        String path = REVIEWS + "/" + ids[0] + "/reviewitems/" + ids[1] + "/revisions";
        // The matrix parameter rev=d4d4d4 adds a revision with no body, and toRevision moves to
        // it.
        Resp added = admin().post(path + ";rev=d4d4d4", null);
        assertEquals(added.body, 200, added.status);
        assertEquals("d4d4d4", json(added).get("toRevision").getTextValue());
        // Repeated rev matrix parameters remove several revisions at once. Removing a1a1a1 and
        // d4d4d4 leaves b2b2b2 expanded, while fromRevision stays a1a1a1.
        assertEquals(204, admin().delete(path + ";rev=a1a1a1;rev=d4d4d4").status);
        JsonNode item = items(ids[0]).get(0);
        assertEquals(Arrays.asList("b2b2b2"), texts(item.get("expandedRevisions"), "revision"));
        assertEquals("a1a1a1", item.get("fromRevision").getTextValue());
    }

    @Test
    public void getAndRemoveOne()
    {
        String[] ids = reviewWithItem();
        String path = REVIEWS + "/" + ids[0] + "/reviewitems/" + ids[1];
        assertEquals("src/Main.java", json(admin().get(path)).get("toPath").getTextValue());
        assertEquals(204, admin().delete(path).status);
        // After the delete, the review has no items and the item answers 404.
        assertEquals(0, items(ids[0]).size());
        assertEquals(404, admin().get(path).status);
    }

    @Test
    public void itemRules()
    {
        String[] ids = reviewWithItem();
        String other = create(",\"name\":\"other\"");
        // an item of another review
        assertEquals(404, admin().get(REVIEWS + "/" + other + "/reviewitems/" + ids[1]).status);
        assertEquals(404, admin().delete(REVIEWS + "/" + other + "/reviewitems/" + ids[1]).status);
        assertEquals(404, admin().get(REVIEWS + "/" + other + "/reviewitems/" + ids[1] + "/comments").status);
        // an empty matrix list
        assertEquals(400, admin().delete(REVIEWS + "/" + ids[0] + "/reviewitems/" + ids[1] + "/revisions").status);
        // unknown revision, repository, or no target
        assertEquals(404, admin().post(REVIEWS + "/" + ids[0] + "/reviewitems",
                MAIN_DIFF.replace("b2b2b2", "zzz")).status);
        // An unknown repository gives 404, like the unknown revision zzz before it.
        assertEquals(404, admin().post(REVIEWS + "/" + ids[0] + "/reviewitems",
                MAIN_DIFF.replace("gitrepo", "norepo")).status);
        // A details item with a repository but no path or revision is rejected with 400.
        assertEquals(400, admin().post(REVIEWS + "/" + ids[0] + "/reviewitems/details",
                "{\"repositoryName\":\"gitrepo\"}").status);
        // None of the rejected requests added an item, so only reviewWithItem's item remains.
        assertEquals(1, items(ids[0]).size());
    }
}

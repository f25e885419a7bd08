/*
 * Tests the ways content enters a review besides single items. It covers multipart upload of a
 * file with a diff base, patches posted with or without a repository anchor, listing and removing
 * patch groups, changesets added to an existing or a new review, and the 400 answers for malformed
 * requests. PATCH holds two file diffs in JSON-escaped form so that it can be spliced into request
 * bodies. ANCHOR ties a patch to gitrepo. ReviewItemsTest.items checks what each request left
 * behind.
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
import static com.atlassian.fecrurestplugin.crucible.ReviewItemsTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Uploaded files, patches and changesets as review items. */
public class ReviewPatchesTest
{
    /**
     * Written with \t and \n escapes, so the Java string already holds valid JSON string content.
     * It edits src/Main.java and adds src/New.java from /dev/null.
     */
    static final String PATCH = "--- a/src/Main.java\\t(rev)\\n+++ b/src/Main.java\\n@@ -1 +1 @@\\n-zero\\n+nil\\n"
            + "--- /dev/null\\n+++ b/src/New.java\\n@@ -0,0 +1 @@\\n+new\\n";
    /**
     * stripCount 1 drops the a/ and b/ prefixes, so the items come out as src/Main.java and
     * src/New.java.
     */
    static final String ANCHOR = "\"anchor\":{\"anchorRepository\":\"gitrepo\",\"stripCount\":1}";

    @Test
    public void uploadFileWithDiff()
    {
        String review = create(",\"name\":\"upload\"");
        // The boundary as it appears in the body, with its two leading dashes. The Content-Type
        // header names it without them, and the body ends with the boundary plus "--".
        String b = "--b0undary";
        // Three parts: a plain comments field, the new file, and diffFile holding the older
        // content.
        String body = part(b, "comments", null, "my file") + part(b, "file", "hello.txt", "hello\nworld\n")
                + part(b, "diffFile", "hello-old.txt", "hello\n") + b + "--\r\n";
        Resp resp = admin().send("POST", REVIEWS + "/" + review + "/addFile", "multipart/form-data; boundary=b0undary",
                body, "Accept", "application/json");
        assertEquals(resp.body, 201, resp.status);
        String item = json(resp).get("permId").get("id").getTextValue();
        assertTrue(resp.header("Location").endsWith("/" + review + "/reviewitems/" + item));
        assertEquals("hello.txt", json(resp).get("toPath").getTextValue());
        // The diffFile part becomes the item's fromPath, and the file part its toPath.
        assertEquals("hello-old.txt", json(resp).get("fromPath").getTextValue());
        assertEquals(1, items(review).size());
    }

    /**
     * Builds one part. With fileName null, part(b, "comments", null, "my file") gives --b0undary,
     * CRLF, Content-Disposition: form-data; name="comments", a blank line, "my file" and CRLF. A
     * file name adds filename and a text/plain Content-Type.
     */
    private static String part(String boundary, String name, String fileName, String content)
    {
        return boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain") + "\r\n\r\n"
                + content + "\r\n";
    }

    @Test
    public void addListAndRemovePatch()
    {
        String review = create(",\"name\":\"patch\"");
        // An anchored patch with a source label answers 200 and makes one item per file in the
        // patch.
        Resp added = admin().post(REVIEWS + "/" + review + "/patch", "{\"patch\":\"" + PATCH + "\"," + ANCHOR
                + ",\"source\":\"fix.diff\"}");
        assertEquals(added.body, 200, added.status);
        assertEquals(Arrays.asList("src/Main.java", "src/New.java"), texts(items(review), "toPath"));
        // Anchoring is expected to give src/Main.java the base revision d4d4d4 from gitrepo.
        assertEquals("d4d4d4", items(review).get(0).get("fromRevision").getTextValue());
        // addPatch takes a patch with no anchor and adds a second patch group.
        assertEquals(200, admin().post(REVIEWS + "/" + review + "/addPatch", "{\"patch\":\"" + PATCH + "\"}").status);
        JsonNode patches = json(admin().get(REVIEWS + "/" + review + "/patch")).get("patchGroup");
        assertEquals(2, patches.size());
        // Groups are listed in the order added, and only the first carries the fix.diff source.
        assertEquals("fix.diff", patches.get(0).get("source").getTextValue());
        int first = patches.get(0).get("id").getIntValue();
        // Removing a group by its numeric id answers 200 with the remaining groups.
        Resp removed = admin().delete(REVIEWS + "/" + review + "/patch/" + first);
        assertEquals(removed.body, 200, removed.status);
        assertEquals(1, json(removed).get("patchGroup").size());
        // Two items remain after the first group is removed.
        assertEquals(2, items(review).size());
    }

    @Test
    public void addChangesets()
    {
        String review = create(",\"name\":\"changesets\"");
        // Two gitrepo changesets become items for every file they touch, expected in this order.
        Resp resp = admin().post(REVIEWS + "/" + review + "/addChangeset",
                "{\"repository\":\"gitrepo\",\"changesets\":{\"changesetData\":[{\"id\":\"c3c3c3\"},{\"id\":\"b2b2b2\"}]}}");
        assertEquals(resp.body, 200, resp.status);
        assertEquals(Arrays.asList("README.md", "docs/guide.md", "src/Main.java"), texts(items(review), "toPath"));
        // The changeset items make the review show up in a repository search on docs.
        assertTrue(ReviewFixture.ids(admin().get(REVIEWS + "/search/gitrepo?path=docs")).contains(review));
    }

    @Test
    public void createWithChangesets()
    {
        // A review can be created together with its changesets, here changeset 1 of svnrepo.
        Resp created = admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\",\"name\":\"withcs\"},"
                + "\"changesets\":{\"repository\":\"svnrepo\",\"changesetData\":[{\"id\":\"1\"}]}}");
        assertEquals(created.body, 201, created.status);
        String review = json(created).get("permaId").get("id").getTextValue();
        assertEquals(Arrays.asList("trunk/app.txt", "trunk/lib/util.txt"), texts(items(review), "toPath"));
    }

    @Test
    public void contentRules()
    {
        String review = create(",\"name\":\"rules\"");
        // a request that is not multipart
        assertEquals(400, admin().send("POST", REVIEWS + "/" + review + "/addFile", null, null).status);
        // changesets without a repository, alone and in a create request
        assertEquals(400, admin().post(REVIEWS + "/" + review + "/addChangeset",
                "{\"changesets\":{\"changesetData\":[{\"id\":\"1\"}]}}").status);
        // Changesets with no repository are also rejected inside a create request.
        assertEquals(400, admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\",\"name\":\"norepo\"},"
                + "\"changesets\":{\"changesetData\":[{\"id\":\"1\"}]}}").status);
        // a patch whose anchor fails; an unknown anchor repository
        assertEquals(400, admin().post(REVIEWS + "/" + review + "/patch", "{\"patch\":\""
                + PATCH.replace("Main", "Gone") + "\"," + ANCHOR + "}").status);
        // An anchor repository that does not exist is rejected, as is a patch whose file
        // (Gone.java) the anchor cannot find.
        assertEquals(400, admin().post(REVIEWS + "/" + review + "/patch", "{\"patch\":\"" + PATCH + "\","
                + ANCHOR.replace("gitrepo", "norepo") + "}").status);
        // None of the rejected requests added an item.
        assertEquals(0, items(review).size());
    }

    @Test
    public void anchorFailureAbandonsNewReview()
    {
        // Creation and anchoring happen in one request, and the anchor fails on src/Gone.java.
        Resp resp = admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\",\"name\":\"unanchored\"},\"patch\":\""
                + PATCH.replace("Main", "Gone") + "\"," + ANCHOR + "}");
        assertEquals(resp.body, 400, resp.status);
        // The failed create still leaves the review behind in state Dead, found here by its name.
        JsonNode dead = json(admin().get(REVIEWS + "?state=Dead")).get("reviewData");
        assertTrue(texts(dead, "name").contains("unanchored"));
    }
}

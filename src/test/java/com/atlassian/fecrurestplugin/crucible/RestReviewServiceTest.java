/*
 * Exercises the review REST resources end to end over HTTP, from listing, filtering and search to
 * create and delete, workflow transitions, reviewer bookkeeping, activity paging and reviewer
 * search. Each test builds its own review, either through ReviewFixture.create or by a direct
 * POST, and then checks status codes, headers and JSON or XML bodies. The users rvbob and rvcarol
 * are made in a @BeforeClass hook, and the tests acting as BOB or CAROL rely on it. List
 * assertions compare the toString of ReviewFixture.texts, so they fix the server's ordering as
 * well as its contents.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.BOB;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.REVIEWS;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.create;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.ids;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.json;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.texts;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/** One test per job of the review resources, through HTTP. */
public class RestReviewServiceTest
{
    /**
     * Runs before any test so that BOB and CAROL can log in. ReviewFixture.users returns at once
     * if another test class already made them.
     */
    @BeforeClass
    public static void users()
    {
        ReviewFixture.users();
    }

    @Test
    public void findsReviews()
    {
        // The fragment starts with a comma because create splices it right after the projectKey
        // field inside reviewData.
        String id = create(",\"name\":\"find me\"");
        // Adds one item so that the repository search on src can match this review and the details
        // resource reports exactly one item.
        Http.admin().post(REVIEWS + "/" + id + "/reviewitems",
                "{\"repositoryName\":\"gitrepo\",\"toPath\":\"src/Main.java\",\"toRevision\":\"b2b2b2\"}");
        assertThat(ids(Http.admin().get(REVIEWS)), hasItem(id));
        assertThat(ids(Http.admin().get(REVIEWS + "?state=Review,Draft")), hasItem(id));
        assertThat(ids(Http.admin().get(REVIEWS + "/details")), hasItem(id));
        // The drafts filter matching shows that a review created without a state field starts as
        // Draft.
        assertThat(ids(Http.admin().get(REVIEWS + "/filter/drafts")), hasItem(id));
        // Because the review is a draft, the open-reviews filter must leave it out.
        assertThat(ids(Http.admin().get(REVIEWS + "/filter/allOpenReviews/details")), not(hasItem(id)));
        // Author, state list and project key must all match this admin-made DEF draft for the
        // review to be listed.
        assertThat(ids(Http.admin().get(REVIEWS + "/filter?author=admin&states=Draft&project=DEF")), hasItem(id));
        // Excluded because admin, not rvbob, created the review.
        assertThat(ids(Http.admin().get(REVIEWS + "/filter/details?creator=rvbob")), not(hasItem(id)));
        // The same criteria can be posted as a JSON body; create makes admin the moderator.
        assertThat(ids(Http.admin().post(REVIEWS + "/filter", "{\"moderator\":\"admin\",\"states\":\"Draft\"}")), hasItem(id));
        // Search matches on item path: the item's toPath src/Main.java matches src but not docs.
        assertThat(ids(Http.admin().get(REVIEWS + "/search/gitrepo?path=src")), hasItem(id));
        assertThat(ids(Http.admin().get(REVIEWS + "/search/gitrepo?path=docs")), not(hasItem(id)));

        JsonNode review = json(Http.admin().get(REVIEWS + "/" + id));
        assertEquals("find me", review.get("name").getTextValue());
        assertEquals("admin", review.get("author").get("userName").getTextValue());
        JsonNode details = json(Http.admin().get(REVIEWS + "/" + id + "/details"));
        assertEquals(1, details.get("reviewItems").get("reviewItem").size());
        // A single-review response must carry a Last-Modified header.
        assertTrue(Http.admin().get(REVIEWS + "/" + id).header("Last-Modified") != null);
    }

    @Test
    public void givesVersionInfoAndMetrics()
    {
        // Fetched anonymously, so version info must be readable without logging in.
        Resp version = Http.anonymous().get(REVIEWS + "/versionInfo");
        assertEquals(200, version.status);
        assertTrue(json(version).get("releaseNumber").getTextValue().length() > 0);
        assertTrue(version.header("ETag") != null);
        // Metrics version 1 must name exactly rank and classification, in that order.
        assertEquals("[rank, classification]",
                texts(json(Http.anonymous().get(REVIEWS + "/metrics/1")).get("metricsData"), "name").toString());
    }

    @Test
    public void createsAndDeletesReviews()
    {
        // Uses detailedReviewData instead of reviewData so that reviewers can be named in the
        // create request itself.
        Resp created = Http.admin().post(REVIEWS, "{\"detailedReviewData\":{\"projectKey\":\"DEF\",\"name\":\"with people\","
                + "\"reviewers\":{\"reviewer\":[{\"userName\":\"rvbob\"},{\"userName\":\"rvcarol\"}]}}}");
        // Passing the body as the message makes a failed assertion show the server's answer.
        assertEquals(created.body, 201, created.status);
        String id = json(created).get("permaId").get("id").getTextValue();
        // A perm id is the project key, a dash and a number, for example DEF-12.
        assertTrue(id.matches("DEF-\\d+"));
        assertTrue(created.header("Location").endsWith(REVIEWS + "/" + id));
        assertEquals("[rvbob, rvcarol]", texts(json(Http.admin().get(REVIEWS + "/" + id + "/reviewers")).get("reviewer"), "userName").toString());

        // The same create resource, with XML sent and XML asked back. Snippet fields make a
        // snippet review whose item path is the snippet file name.
        Resp xml = Http.admin().send("POST", REVIEWS, "application/xml",
                "<createReview><reviewData><projectKey>DEF</projectKey><name>snip</name></reviewData>"
                        + "<snippet>x = 1;</snippet><snippetFilename>a.py</snippetFilename></createReview>", "Accept", "application/xml");
        assertEquals(xml.body, 201, xml.status);
        assertThat(xml.body, containsString("<type>SNIPPET</type>"));
        // The leading greedy dot-all .* makes the group capture the last permaId id element in the
        // body. If there is no match, replaceAll returns the whole body unchanged.
        String snippet = xml.body.replaceAll("(?s).*<permaId><id>([^<]+)</id>.*", "$1");
        assertEquals("a.py", json(Http.admin().get(REVIEWS + "/" + snippet + "/reviewitems")).get("reviewItem").get(0).get("toPath").getTextValue());

        // A successful delete answers 204 with no body, after which the review is gone (404).
        assertEquals(204, Http.admin().delete(REVIEWS + "/" + id).status);
        assertEquals(404, Http.admin().get(REVIEWS + "/" + id).status);
    }

    @Test
    public void runsTheWorkflow()
    {
        // Created straight in Review state so that reviewers can complete without an approve step.
        String id = create(",\"state\":\"Review\"");
        // The reviewers resource takes a plain comma-separated list of user names, not JSON.
        Http.admin().post(REVIEWS + "/" + id + "/reviewers", "rvbob,rvcarol");
        // The transitions offered to admin in Review state, compared in order.
        assertEquals("[summarize, close, abandon]",
                texts(json(Http.admin().get(REVIEWS + "/" + id + "/transitions")).get("transitionData"), "name").toString());
        // Actions depend on the caller: BOB, as a reviewer, is offered only complete.
        assertEquals("[complete]", texts(json(BOB.get(REVIEWS + "/" + id + "/actions")).get("actionData"), "name").toString());

        // Completing swaps the offered action to uncomplete.
        assertEquals(204, BOB.post(REVIEWS + "/" + id + "/complete", "").status);
        assertEquals("[uncomplete]", texts(json(BOB.get(REVIEWS + "/" + id + "/actions")).get("actionData"), "name").toString());
        // The reminder goes only to reviewers who have not completed, so with BOB done only
        // rvcarol is listed.
        Resp remind = Http.admin().post(REVIEWS + "/" + id + "/remind", "{\"message\":\"please\"}");
        assertEquals("[rvcarol]", texts(json(remind).get("recipients"), "userName").toString());
        assertEquals(204, BOB.post(REVIEWS + "/" + id + "/uncomplete", "").status);
        // After BOB uncompletes, both reviewers count as uncompleted again.
        assertEquals(2, json(Http.admin().get(REVIEWS + "/" + id + "/reviewers/uncompleted")).get("reviewer").size());

        // A transition can be named through the action query parameter; the answer carries the new
        // state.
        Resp summarized = Http.admin().post(REVIEWS + "/" + id + "/transition?action=summarize", "");
        assertEquals("Summarize", json(summarized).get("state").getTextValue());
        // Closing with a JSON summary both changes the state and stores the summary text.
        JsonNode closed = json(Http.admin().post(REVIEWS + "/" + id + "/close", "{\"summary\":\"all good\"}"));
        assertEquals("Closed", closed.get("state").getTextValue());
        assertEquals("all good", closed.get("summary").getTextValue());
    }

    @Test
    public void managesReviewers()
    {
        String id = create("");
        assertEquals(204, Http.admin().post(REVIEWS + "/" + id + "/reviewers", "rvbob,rvcarol").status);
        // Approves the draft before CAROL completes; this response itself is not checked.
        Http.admin().post(REVIEWS + "/" + id + "/transition?action=approve", "");
        assertEquals(204, ReviewFixture.CAROL.post(REVIEWS + "/" + id + "/complete", "").status);
        // Completed and uncompleted lists split the two reviewers by CAROL's completion.
        assertEquals("[rvcarol]", texts(json(Http.admin().get(REVIEWS + "/" + id + "/reviewers/completed")).get("reviewer"), "userName").toString());
        assertEquals("[rvbob]", texts(json(Http.admin().get(REVIEWS + "/" + id + "/reviewers/uncompleted")).get("reviewer"), "userName").toString());
        // A reviewer is removed by user name in the path.
        assertEquals(204, Http.admin().delete(REVIEWS + "/" + id + "/reviewers/rvbob").status);
        // Null content type and body make a plain GET that asks for XML; the removed reviewer must
        // be absent from the whole body.
        Resp xml = Http.admin().send("GET", REVIEWS + "/" + id + "/reviewers", null, null, "Accept", "application/xml");
        assertThat(xml.body, containsString("<userName>rvcarol</userName>"));
        assertThat(xml.body, not(containsString("rvbob")));
    }

    @Test
    public void listsActivity()
    {
        String id = create("");
        Http.admin().post(REVIEWS + "/" + id + "/reviewers", "rvbob");
        Http.admin().post(REVIEWS + "/" + id + "/transition?action=approve", "");
        // Activity items live under the /rest-service/reviews path, not under REVIEWS.
        String items = "/rest-service/reviews/" + id + "/activityitems";
        // One event per step above, in the order they happened: create, add reviewer, approve.
        assertEquals("[REVIEW_CREATED, REVIEWER_ADDED, STATE_CHANGED]", texts(json(Http.admin().get(items)).get("values"), "type").toString());
        // Repeated type parameters widen the filter. No reviewer was removed, so only the state
        // change is left.
        assertEquals("[STATE_CHANGED]", texts(json(Http.admin().get(items + "?type=STATE_CHANGED&type=REVIEWER_REMOVED")).get("values"), "type").toString());
        // start is zero-based: start=1 with limit=1 gives the second event, and lastPage is false
        // because STATE_CHANGED follows.
        JsonNode page = json(Http.admin().get(items + "?start=1&limit=1"));
        assertEquals("[REVIEWER_ADDED]", texts(page.get("values"), "type").toString());
        assertEquals(false, page.get("lastPage").getBooleanValue());
    }

    @Test
    public void searchesReviewers()
    {
        String id = create("");
        // The query RV matches the lower-case rvbob, rvcarol and rvgroup; users are expected
        // before the group.
        JsonNode found = json(Http.admin().get("/rest-service/reviewer-search/" + id + "/search?q=RV"));
        assertEquals("[USER, USER, GROUP]", texts(found.get("values"), "type").toString());
        // The display name is the one ReviewFixture.users set, the user name followed by "
        // Reviewer".
        assertEquals("rvbob Reviewer", found.get("values").get(0).get("user").get("displayName").getTextValue());
        assertEquals("rvgroup", found.get("values").get(2).get("group").get("name").getTextValue());
        // includeUsers=false leaves only the group.
        JsonNode groups = json(Http.admin().get("/rest-service/reviewer-search/" + id + "/search?q=rv&includeUsers=false"));
        assertEquals(1, groups.get("values").size());
        // Group members page the same way: start=1 with limit=1 skips rvbob and returns rvcarol.
        JsonNode members = json(Http.admin().get("/rest-service/reviewer-search/" + id + "/group-members/rvgroup?start=1&limit=1"));
        assertEquals("[rvcarol]", texts(members.get("values"), "name").toString());
    }
}

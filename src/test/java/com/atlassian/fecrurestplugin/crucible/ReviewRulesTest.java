/*
 * Checks, over HTTP against a running server, the rules the review REST endpoints keep: which
 * state lists and filters are accepted, what a new review must contain, which transitions and
 * reviewer changes are refused, how activity dates are read and when conditional GETs answer 304.
 * users() runs once before all tests, as JUnit @BeforeClass, and each test then makes its own
 * review with create. The tests therefore share only the server and what that setup made. Calls go
 * as admin, as an anonymous client or as BOB, and mostly assert only the status code.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.BOB;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.REVIEWS;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.create;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.ids;
import static com.atlassian.fecrurestplugin.crucible.ReviewFixture.json;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/** The rules and error paths the review jobs rest on. */
public class ReviewRulesTest
{
    @BeforeClass
    public static void users()
    {
        ReviewFixture.users();
    }

    @Test
    public void parsesStateLists()
    {
        String id = create("");
        // The new review is a Draft (see approvesAtOnceWhenAskedForReview), and spaces after
        // commas (%20) and a trailing empty entry are tolerated in the list.
        assertThat(ids(Http.admin().get(REVIEWS + "?state=Review,%20Draft,")), hasItem(id));
        assertThat(ids(Http.admin().get(REVIEWS + "?state=Closed")), not(hasItem(id)));
        // An empty state parameter filters nothing, so the review still shows.
        assertThat(ids(Http.admin().get(REVIEWS + "?state=")), hasItem(id));
        // State names are case-sensitive: lower-case draft is refused rather than matched.
        assertEquals(400, Http.admin().get(REVIEWS + "?state=draft").status);
        // A leading empty entry is refused, unlike the trailing one accepted above.
        assertEquals(400, Http.admin().get(REVIEWS + "?state=,Draft").status);
        assertEquals(400, Http.admin().get(REVIEWS + "/filter?states=Nope").status);
        // An unknown named filter is a missing resource (404), while an unknown state on the
        // filter endpoint is a bad request (400).
        assertEquals(404, Http.admin().get(REVIEWS + "/filter/noSuchFilter").status);
    }

    @Test
    public void validatesCreation()
    {
        // Each of these five bodies gets 400: an empty object, detailedReviewData with a snippet,
        // a snippet together with a patch, an unknown project key, and an unknown author.
        assertEquals(400, Http.admin().post(REVIEWS, "{}").status);
        assertEquals(400, Http.admin().post(REVIEWS, "{\"detailedReviewData\":{\"projectKey\":\"DEF\"},\"snippet\":\"x\"}").status);
        assertEquals(400, Http.admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\"},\"snippet\":\"x\",\"patch\":\"p\"}").status);
        assertEquals(400, Http.admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"NOPE\"}}").status);
        assertEquals(400, Http.admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\",\"author\":{\"userName\":\"ghost\"}}}").status);
        // The same minimal body that admin may post is refused with 403 for an anonymous caller.
        assertEquals(403, Http.anonymous().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\"}}").status);
        String a = create("");
        String b = create("");
        // Ids carry a four-character prefix (as in DEF-99999), so substring(4) leaves the number;
        // two creations in a row must get consecutive numbers, e.g. 41 then 42, which holds only
        // while nothing else creates a review in between.
        assertEquals(Integer.parseInt(a.substring(4)) + 1, Integer.parseInt(b.substring(4)));
    }

    @Test
    public void approvesAtOnceWhenAskedForReview()
    {
        // The text given to create starts with a comma, as extra JSON fields would; asking for
        // state Review with moderator rvbob must leave the review in Review at once, not in Draft.
        String id = create(",\"state\":\"Review\",\"moderator\":{\"userName\":\"rvbob\"}");
        assertEquals("Review", json(Http.admin().get(REVIEWS + "/" + id)).get("state").getTextValue());
        assertEquals("rvbob", json(Http.admin().get(REVIEWS + "/" + id)).get("moderator").get("userName").getTextValue());
        assertEquals("Draft", json(Http.admin().get(REVIEWS + "/" + create(""))).get("state").getTextValue());
    }

    @Test
    public void refusesTransitions()
    {
        String id = create("");
        // From Draft, summarize and close are known actions that are refused (403), while an
        // unknown action name is a bad request (400).
        assertEquals(403, Http.admin().post(REVIEWS + "/" + id + "/transition?action=summarize", "").status);
        assertEquals(403, Http.admin().post(REVIEWS + "/" + id + "/close", "{\"summary\":\"early\"}").status);
        assertEquals(400, Http.admin().post(REVIEWS + "/" + id + "/transition?action=fly", "").status);
        assertEquals(403, BOB.post(REVIEWS + "/" + id + "/transition?action=approve", "").status);
        assertEquals(403, BOB.post(REVIEWS + "/" + id + "/reviewers", "rvbob").status);
        // Admin's two-name body is refused with 400, while a single name is accepted in
        // answersRepeatedConditionalGetsWith304, so rvbob is never added here and his removal
        // below gives 404.
        assertEquals(400, Http.admin().post(REVIEWS + "/" + id + "/reviewers", "rvbob, rvcarol").status);
        // Not asserted directly; the final state check shows it took effect and that none of the
        // refused calls around it changed the review.
        Http.admin().post(REVIEWS + "/" + id + "/transition?action=approve", "");
        assertEquals(403, BOB.post(REVIEWS + "/" + id + "/complete", "").status);
        assertEquals(404, Http.admin().delete(REVIEWS + "/" + id + "/reviewers/rvbob").status);
        assertEquals(404, Http.admin().get(REVIEWS + "/DEF-99999/actions").status);
        assertEquals("Review", json(Http.admin().get(REVIEWS + "/" + id)).get("state").getTextValue());
    }

    @Test
    public void readsCreatedAfterDates()
    {
        String items = "/rest-service/reviews/" + create("") + "/activityitems?createdAfter=";
        assertEquals(1, json(Http.admin().get(items + "2000-01-01T00:00:00Z")).get("values").size());
        // The decoded value is 2000-01-01T00:00:00+01:00[Europe/Paris] (%2B is a plus, %5B and %5D
        // brackets), so a zone name after the offset is accepted too.
        assertEquals(1, json(Http.admin().get(items + "2000-01-01T00:00:00%2B01:00%5BEurope/Paris%5D")).get("values").size());
        // A future date gives an empty values list, not an error.
        assertEquals(0, json(Http.admin().get(items + "2999-01-01T00:00:00-05:00")).get("values").size());
        // A local date-time without offset or zone is refused, as is free text.
        assertEquals(400, Http.admin().get(items + "2000-01-01T00:00:00").status);
        assertEquals(400, Http.admin().get(items + "yesterday").status);
        assertEquals(404, Http.admin().get("/rest-service/reviews/DEF-99999/activityitems").status);
    }

    @Test
    public void answersRepeatedConditionalGetsWith304()
    {
        String path = REVIEWS + "/" + create("");
        Resp first = Http.admin().get(path);
        // Sending the first Last-Modified back unchanged must give 304, since nothing changed in
        // between.
        Resp again = Http.admin().send("GET", path, null, null, "Accept", "application/json", "If-Modified-Since", first.header("Last-Modified"));
        assertEquals(304, again.status);
        // Adding a reviewer changes the review, so the old stamp now gets a full 200.
        Http.admin().post(path + "/reviewers", "rvbob");
        assertEquals(200, Http.admin().send("GET", path, null, null, "Accept", "application/json", "If-Modified-Since", first.header("Last-Modified")).status);
        // an admin write too: the reviewer's name shows in the review
        String since = Http.admin().get(path).header("Last-Modified");
        Http.admin().put("/rest-service-fecru/admin/users/rvbob", "{\"displayName\":\"rvbob Reviewer\"}");
        // since was read after the reviewer was added, so this 200 comes only from renaming rvbob.
        assertEquals(200, Http.admin().send("GET", path, null, null, "Accept", "application/json", "If-Modified-Since", since).status);

        Resp version = Http.admin().get(REVIEWS + "/versionInfo");
        // versionInfo applies the same 304 rule through ETag and If-None-Match instead of dates.
        assertEquals(304, Http.admin().send("GET", REVIEWS + "/versionInfo", null, null, "Accept", "application/json", "If-None-Match", version.header("ETag")).status);
        // Both a numeric and a non-numeric metrics version give 404 here.
        assertEquals(404, Http.admin().get(REVIEWS + "/metrics/7").status);
        assertEquals(404, Http.admin().get(REVIEWS + "/metrics/one").status);
    }
}

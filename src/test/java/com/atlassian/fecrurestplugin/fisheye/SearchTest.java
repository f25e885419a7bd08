/*
 * Tests the search REST endpoints under SEARCH as admin, against the fixed repositories gitrepo
 * and svnrepo, asserting exact result order. json checks for a 200 or 201 and parses the body with
 * Jackson. revisions and csids build on it, flattening results into "path@rev" and
 * "repository:csid" strings so that one assertEquals compares a whole ordered result. form posts
 * URL-encoded fields. Only reviewsForChangesets writes: it creates a review, attaches a gitrepo
 * changeset and then searches for it.
 */
package com.atlassian.fecrurestplugin.fisheye;

import com.atlassian.fecrurestplugin.Resp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Search through /rest-service-fe/search-v1 (seed: src/test/resources/test-seed.json). */
public class SearchTest
{
    /**
     * Ends with a slash because callers append the endpoint name, and for query also the
     * repository, directly.
     */
    static final String SEARCH = "/rest-service-fe/search-v1/";

    /**
     * The body is the assertion message, so a wrong status shows the server's reply; an unparsable
     * body likewise fails the test with that body instead of raising IOException.
     */
    static JsonNode json(Resp resp)
    {
        assertTrue(resp.body, resp.status == 200 || resp.status == 201);
        try
        {
            return new ObjectMapper().readTree(resp.body);
        }
        catch (IOException e)
        {
            throw new AssertionError(resp.body);
        }
    }

    /**
     * query holds the repository and the query string: "gitrepo?query=PARSER" gives GET
     * .../query/gitrepo?query=PARSER, and each fileRevisionKey becomes e.g.
     * "src/Main.java@d4d4d4", in the order returned.
     */
    static List<String> revisions(String query)
    {
        List<String> result = new ArrayList<String>();
        for (JsonNode key : json(admin().get(SEARCH + "query/" + query)).get("fileRevisionKey"))
        {
            result.add(key.get("path").getTextValue() + "@" + key.get("rev").getTextValue());
        }
        return result;
    }

    /**
     * query is a bare query string; each entry under changesets.changeset becomes e.g.
     * "svnrepo:2".
     */
    static List<String> csids(String query)
    {
        List<String> result = new ArrayList<String>();
        for (JsonNode cs : json(admin().get(SEARCH + "crossRepositoryQuery?" + query)).get("changesets").get("changeset"))
        {
            result.add(cs.get("repositoryName").getTextValue() + ":" + cs.get("csid").getTextValue());
        }
        return result;
    }

    /**
     * The Accept pair asks for JSON explicitly, since the request body is form-encoded.
     */
    static Resp form(String path, String body)
    {
        return admin().send("POST", SEARCH + path, "application/x-www-form-urlencoded", body, "Accept", "application/json");
    }

    @Test
    public void queryFileRevisions()
    {
        // comments and paths, case-insensitively, newest first
        assertEquals(Arrays.asList("src/Main.java@d4d4d4", "README.md@a1a1a1", "src/Main.java@a1a1a1",
                "src/empty.txt@a1a1a1", "docs/guide.md@a1a1a1"), revisions("gitrepo?query=PARSER"));
        // An unknown repository name gives 404.
        assertEquals(404, admin().get(SEARCH + "query/nope?query=x").status);
    }

    @Test
    public void maxReturnGivenAndMalformed()
    {
        assertEquals(Arrays.asList("src/Main.java@d4d4d4", "src/Main.java@b2b2b2"), revisions("gitrepo?query=main.java&maxReturn=2"));
        // A malformed maxReturn is ignored by query, giving all three main.java matches, while
        // queryAsRows refuses it with 400.
        assertEquals(3, revisions("gitrepo?query=main.java&maxReturn=many").size());
        assertEquals(400, admin().get(SEARCH + "queryAsRows/gitrepo?query=x&maxReturn=many").status);
    }

    @Test
    public void queryAsRows()
    {
        JsonNode result = json(admin().get(SEARCH + "queryAsRows/gitrepo?query=greet&maxReturn=1"));
        assertEquals("[\"path\",\"revision\",\"author\",\"date\",\"comment\",\"branches\",\"changes\"]",
                result.get("headings").toString());
        // Item positions follow the headings: 3 is the date as ISO-8601 UTC text, 5 the branch
        // list and 6 the list of changes, whose second map records docs/guide.md as deleted.
        JsonNode row = result.get("row").get(0).get("item");
        assertEquals("2024-01-03T10:00:00Z", row.get(3).getTextValue());
        assertEquals("[\"main\"]", row.get(5).get("listItem").toString());
        assertEquals("[{\"key\":\"path\",\"value\":\"docs/guide.md\"},{\"key\":\"action\",\"value\":\"deleted\"}]",
                row.get(6).get("map").get(1).get("mapItem").toString());
    }

    @Test
    public void crossRepositoryQuery()
    {
        // Both repositories' changesets come in one list, svnrepo first here; the repository
        // parameter limits it to one.
        assertEquals(Arrays.asList("svnrepo:2", "gitrepo:d4d4d4", "gitrepo:a1a1a1"), csids("query=parser"));
        assertEquals(Arrays.asList("gitrepo:d4d4d4", "gitrepo:a1a1a1"), csids("query=parser&repository=gitrepo"));
        // A query of a single encoded space counts as blank and is refused.
        assertEquals(400, admin().get(SEARCH + "crossRepositoryQuery?query=%20").status);
    }

    @Test
    public void crossRepositoryLimitAndExpand()
    {
        // The range in changesets[a:b] (%5B and %5D are the brackets) is inclusive: 0:0 keeps the
        // first changeset, 1:2 the second and third.
        assertEquals(Arrays.asList("svnrepo:2"), csids("query=parser&expand=changesets%5B0:0%5D"));
        assertEquals(Arrays.asList("gitrepo:d4d4d4", "gitrepo:a1a1a1"), csids("query=parser&expand=changesets%5B1:2%5D"));
        // 30 without a range; a range past the cap of 100 is cut, not refused
        assertEquals(30, csids("query=bump").size());
        // bump matches 31 changesets, so any range reaching past 30 returns all of them.
        assertEquals(31, csids("query=bump&expand=changesets%5B0:40%5D").size());
        assertEquals(31, csids("query=bump&expand=changesets%5B0:500%5D").size());
        // Without expand a changeset carries only its revision count and no review field; naming
        // both paths in expand fills the revision keys and a review array.
        JsonNode collapsed = json(admin().get(SEARCH + "crossRepositoryQuery?query=zero")).get("changesets").get("changeset").get(0);
        assertEquals(1, collapsed.get("revisions").get("size").getIntValue());
        assertNull(collapsed.get("revisions").get("fileRevisionKey"));
        assertNull(collapsed.get("review"));
        JsonNode expanded = json(admin().get(SEARCH + "crossRepositoryQuery?query=zero&expand=changesets.revisions,changesets.reviews"))
                .get("changesets").get("changeset").get(0);
        assertEquals("src/Main.java", expanded.get("revisions").get("fileRevisionKey").get(0).get("path").getTextValue());
        assertTrue(expanded.get("review").isArray());
    }

    @Test
    public void reviewsForChangesets()
    {
        // The review is made through reviews-v1 directly, and its id is read from permaId.id.
        Resp created = admin().post("/rest-service/reviews-v1", "{\"reviewData\":{\"projectKey\":\"DEF\",\"name\":\"search\"}}");
        String review = json(created).get("permaId").get("id").getTextValue();
        assertEquals(200, admin().post("/rest-service/reviews-v1/" + review + "/addChangeset",
                "{\"repository\":\"gitrepo\",\"changesets\":{\"changesetData\":[{\"id\":\"d4d4d4\"}]}}").status);
        assertTrue(json(form("reviewsForChangeset/gitrepo", "cs=d4d4d4")).get("reviews").toString().contains(review));
        // cs repeats as a form field, and one changeset entry comes back per value.
        JsonNode both = json(form("reviewsForChangesets/gitrepo", "cs=d4d4d4&cs=1")).get("changesets");
        assertEquals(2, both.size());
        assertTrue(both.toString().contains(review));
        assertEquals(404, form("reviewsForChangeset/nope", "cs=1").status);
    }

    @Test
    public void repeatedConditionalGetIsNotModified()
    {
        Resp first = admin().get(SEARCH + "query/svnrepo?query=app");
        String lastModified = first.header("Last-Modified");
        // Nothing changed since the first call, so its Last-Modified sent back gives 304.
        assertEquals(304, admin().send("GET", SEARCH + "query/svnrepo?query=app", null, null,
                "Accept", "application/json", "If-Modified-Since", lastModified).status);
    }
}

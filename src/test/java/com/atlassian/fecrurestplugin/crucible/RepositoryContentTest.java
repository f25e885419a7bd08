/*
 * Integration tests that call the repositories-v1 REST resource over HTTP as admin and check
 * repository listing and filters, repository details, directory browsing, path history, single
 * changesets, changeset ranges and raw file content. The expected values fix a linear gitrepo
 * history: a1a1a1, b2b2b2, c3c3c3, d4d4d4, oldest to newest, with c3c3c3 touching README.md and
 * docs/guide.md but not src. JSON calls go through get, which asserts 200 and parses the body, and
 * texts reduces arrays to one field per entry. Calls expected to fail, and raw content, go through
 * admin() directly so their status can be asserted.
 */
package com.atlassian.fecrurestplugin.crucible;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Browsing repository content through /rest-service/repositories-v1 (seed: src/test/resources/test-seed.json). */
public class RepositoryContentTest
{
    /**
     * Base path of the resource. Links in responses are expected to end with it plus the sub-path.
     */
    static final String REPOS = "/rest-service/repositories-v1";

    /**
     * The response body is the assertion message, so a non-200 shows what the server sent. A body
     * that is not JSON becomes an AssertionError carrying that body instead of a checked
     * IOException.
     */
    static JsonNode get(String path)
    {
        Resp resp = admin().get(REPOS + path);
        assertEquals(resp.body, 200, resp.status);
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
     * Keeps the array order, so callers can assert on ordering. An entry without field throws
     * NullPointerException.
     */
    static List<String> texts(JsonNode array, String field)
    {
        List<String> result = new ArrayList<String>();
        for (JsonNode entry : array)
        {
            result.add(entry.get(field).getTextValue());
        }
        return result;
    }

    /**
     * Returns the raw response without checking the status or parsing it, so callers can assert
     * 404s and exact bodies.
     */
    static Resp content(String path)
    {
        return admin().send("GET", REPOS + "/content/" + path, null, null, "Accept", "*/*");
    }

    @Test
    public void listRepositories()
    {
        JsonNode all = get("").get("repoData");
        assertTrue(texts(all, "name").containsAll(Arrays.asList("gitrepo", "svnrepo")));
        // The previous assertion guarantees gitrepo is present, so indexOf is not -1 here.
        JsonNode git0 = all.get(texts(all, "name").indexOf("gitrepo"));
        assertTrue(git0.get("enabled").getBooleanValue() && git0.get("available").getBooleanValue());
        List<String> svn = texts(get("?type=svn").get("repoData"), "name");
        assertTrue(svn.contains("svnrepo") && !svn.contains("gitrepo"));
        // "GITR" is expected to select gitrepo, so the name filter matches part of the name
        // without regard to case, and the filters combine.
        List<String> git = texts(get("?name=GITR&enabled=true&available=true").get("repoData"), "name");
        assertEquals(Arrays.asList("gitrepo"), git);
        assertEquals(1, get("?limit=1").get("repoData").size());
    }

    @Test
    public void repositoryDetails()
    {
        assertEquals("git", get("/gitrepo").get("type").getTextValue());
        assertEquals("svn", get("/svnrepo/svn").get("type").getTextValue());
        assertEquals(404, admin().get(REPOS + "/nope").status);
    }

    @Test
    public void browseDirectory()
    {
        // The trailing slash addresses the repository root. Only direct children are listed: src
        // as a directory, README.md as a file.
        JsonNode root = get("/browse/gitrepo/");
        assertEquals(Arrays.asList("src"), texts(root.get("directories"), "path"));
        assertEquals(Arrays.asList("README.md"), texts(root.get("files"), "path"));
        JsonNode src = get("/browse/gitrepo/src").get("files");
        // Each file comes with its last-changing revision at head: Main.java last changed in
        // d4d4d4, and empty.txt only in a1a1a1.
        assertEquals(Arrays.asList("src/Main.java", "src/empty.txt"), texts(src, "path"));
        assertEquals(Arrays.asList("d4d4d4", "a1a1a1"), texts(src, "revision"));
        // docs/guide.md is touched in c3c3c3 but is gone by head, so its directory is not found.
        assertEquals(404, admin().get(REPOS + "/browse/gitrepo/docs").status);
    }

    @Test
    public void detailsWithAndWithoutExpand()
    {
        // Without expand, details carries no properties, diffRevision has no inner link, and
        // content is a link to the raw-content endpoint.
        JsonNode plain = get("/gitrepo/b2b2b2/src/Main.java");
        assertNull(plain.get("details").get("prop"));
        assertNull(plain.get("diffRevision").get("diffRevision"));
        assertTrue(plain.get("content").getTextValue().endsWith(REPOS + "/content/gitrepo/b2b2b2/src/Main.java"));
        // expand takes a comma-separated list. The previous revision of Main.java before b2b2b2 is
        // a1a1a1.
        JsonNode expanded = get("/gitrepo/b2b2b2/src/Main.java?expand=details,diffRevision");
        assertTrue(expanded.get("details").get("prop").toString().contains("{\"key\":\"csid\",\"value\":\"b2b2b2\"}"));
        assertTrue(expanded.get("diffRevision").get("diffRevision").getTextValue().endsWith(REPOS + "/gitrepo/a1a1a1/src/Main.java"));
        // a file's first revision differs from none; a directory is told by its filetype
        assertNull(get("/gitrepo/a1a1a1/src/Main.java?expand=diffRevision").get("diffRevision").get("diffRevision"));
        assertTrue(get("/gitrepo/a1a1a1/src?expand=details").get("details").toString().contains("\"dir\""));
        // A path that is gone at the requested revision gives 404, not an empty entry.
        assertEquals(404, admin().get(REPOS + "/gitrepo/d4d4d4/docs/guide.md").status);
    }

    @Test
    public void pathHistory()
    {
        // History lists only the changesets that touched the path, newest first, so c3c3c3 is
        // skipped.
        JsonNode history = get("/history/gitrepo/d4d4d4/src/Main.java");
        assertEquals("src/Main.java", history.get("displayPath").getTextValue());
        assertEquals(Arrays.asList("d4d4d4", "b2b2b2", "a1a1a1"), texts(history.get("revisions"), "revision"));
        // For a directory the history stops at the given revision, so d4d4d4 is not listed as of
        // b2b2b2.
        assertEquals(Arrays.asList("b2b2b2", "a1a1a1"), texts(get("/history/gitrepo/b2b2b2/src").get("revisions"), "revision"));
    }

    @Test
    public void oneChangeset()
    {
        JsonNode cs = get("/change/gitrepo/c3c3c3");
        assertEquals("carol", cs.get("author").getTextValue());
        // The revisions are the paths the changeset touched, including the file it adds under
        // docs.
        assertEquals(Arrays.asList("README.md", "docs/guide.md"), texts(cs.get("revisions"), "path"));
        assertEquals(404, admin().get(REPOS + "/change/gitrepo/nope").status);
    }

    @Test
    public void changesInRange()
    {
        // With both ends included and the path src, c3c3c3 is left out because it does not touch
        // src. Nothing touching src lies outside the range, so both flags are false.
        JsonNode sets = get("/changes/gitrepo/src?oldestCsid=a1a1a1&includeOldest=true&newestCsid=d4d4d4&includeNewest=true");
        assertEquals(Arrays.asList("d4d4d4", "b2b2b2", "a1a1a1"), texts(sets.get("changesets"), "csid"));
        assertFalse(sets.get("newerExist").getBooleanValue() || sets.get("olderExist").getBooleanValue());
    }

    @Test
    public void changesRangeFlagsAndMax()
    {
        // ends excluded unless asked for
        JsonNode open = get("/changes/gitrepo/?oldestCsid=a1a1a1&newestCsid=d4d4d4");
        // Over the whole repository, excluding both ends leaves c3c3c3 and b2b2b2. a1a1a1 and
        // d4d4d4 lie beyond the range, so both flags are true.
        assertEquals(Arrays.asList("c3c3c3", "b2b2b2"), texts(open.get("changesets"), "csid"));
        assertTrue(open.get("newerExist").getBooleanValue() && open.get("olderExist").getBooleanValue());
        // max keeps the newest; the path limits to changesets touching it
        JsonNode capped = get("/changes/gitrepo/src?max=1");
        assertEquals(Arrays.asList("d4d4d4"), texts(capped.get("changesets"), "csid"));
        // d4d4d4 is the newest change under src, so nothing newer exists, while b2b2b2 and a1a1a1
        // are older.
        assertTrue(!capped.get("newerExist").getBooleanValue() && capped.get("olderExist").getBooleanValue());
        // README.md is touched only in a1a1a1 and c3c3c3.
        assertEquals(Arrays.asList("c3c3c3", "a1a1a1"), texts(get("/changes/gitrepo/README.md").get("changesets"), "csid"));
        // An unknown range end gives 404 rather than an empty list.
        assertEquals(404, admin().get(REPOS + "/changes/gitrepo/?oldestCsid=nope").status);
    }

    @Test
    public void fileContents()
    {
        Resp resp = content("gitrepo/b2b2b2/src/Main.java");
        assertEquals(200, resp.status);
        assertEquals("one\n2\nthree\nfour\nfive\nsix\n", resp.body);
        // An empty file gives status 200 with an empty body, which is distinct from the 404 for a
        // missing one.
        assertEquals("", content("gitrepo/a1a1a1/src/empty.txt").body);
        assertEquals(404, content("gitrepo/nope/src/Main.java").status);
        // Both an unknown revision and a file already deleted at that revision give 404.
        assertEquals(404, content("gitrepo/d4d4d4/docs/guide.md").status);
    }
}

package com.atlassian.fecrurestplugin.common;

import com.atlassian.fecrurestplugin.Resp;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static org.junit.Assert.assertEquals;

/** Blame through /rest-service-fecru/blame (seed: src/test/resources/test-seed.json). */
public class BlameTest
{
    static final String MAIN = "/rest-service-fecru/blame?rep=gitrepo&file=src/Main.java&rev=d4d4d4";

    static JsonNode blame(String query)
    {
        Resp resp = admin().get(query);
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

    /** the legend as "start+length@revision" items */
    static String legend(JsonNode blame)
    {
        StringBuilder text = new StringBuilder();
        for (JsonNode chunk : blame.get("legend"))
        {
            JsonNode revision = chunk.get("revision");
            text.append(text.length() == 0 ? "" : " ").append(chunk.get("startLine").getIntValue()).append('+')
                    .append(chunk.get("length").getIntValue()).append('@')
                    .append(revision == null || revision.isNull() ? "-" : revision.getTextValue());
        }
        return text.toString();
    }

    @Test
    public void blameWholeFile()
    {
        JsonNode blame = blame(MAIN);
        // each line goes to the oldest revision from which it is unchanged
        assertEquals("1+1@d4d4d4 2+1@a1a1a1 3+1@b2b2b2 4+3@a1a1a1 7+1@b2b2b2", legend(blame));
        assertEquals("bob <bob@example.com>", blame.get("changesets").get("b2b2b2").get("author").getTextValue());
        // a committer that matches a user maps to the user; any other stays the committer
        assertEquals("admin", blame.get("authors").get("admin <admin@example.com>").get("userName").getTextValue());
        assertEquals("bob", blame.get("authors").get("bob <bob@example.com>").get("displayName").getTextValue());
    }

    @Test
    public void chunkRangesSplitAndIntersect()
    {
        assertEquals("4+1@a1a1a1 6+1@a1a1a1 7+1@b2b2b2", legend(blame(MAIN + "&f=4-1&f=6-2")));
        assertEquals("2+1@a1a1a1 3+1@b2b2b2", legend(blame(MAIN + "&f=2-2&f=99-1")));
        assertEquals("1+1@a1a1a1 2+1@c3c3c3",
                legend(blame("/rest-service-fecru/blame?rep=gitrepo&file=README.md&rev=d4d4d4")));
        for (String bad : new String[] {"0-1", "1-0", "x", "1-", "-1-2"})
        {
            assertEquals(bad, 400, admin().get(MAIN + "&f=" + bad).status);
        }
    }

    @Test
    public void emptyFileAndMissingPaths()
    {
        JsonNode empty = blame("/rest-service-fecru/blame?rep=gitrepo&file=src/empty.txt&rev=a1a1a1");
        assertEquals("1+2147483647@-", legend(empty));
        assertEquals(0, empty.get("authors").size());
        assertEquals(404, admin().get("/rest-service-fecru/blame?rep=gitrepo&file=docs/guide.md&rev=c3c3c3").status);
        assertEquals(404, admin().get("/rest-service-fecru/blame?rep=gitrepo&file=nope.txt&rev=a1a1a1").status);
        assertEquals(404, admin().get("/rest-service-fecru/blame?rep=gitrepo&file=src/Main.java&rev=nope").status);
        assertEquals(400, admin().get("/rest-service-fecru/blame?rep=gitrepo&file=src/Main.java").status);
        assertEquals(400, admin().get("/rest-service-fecru/blame?rep=nope&file=a&rev=1").status);
    }
}

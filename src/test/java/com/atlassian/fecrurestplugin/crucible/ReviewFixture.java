/*
 * Shared setup and JSON helpers for the review tests. users makes the reviewer accounts and their
 * group once, behind a static flag. create makes a draft review in project DEF as admin. json,
 * texts and ids turn responses into trees and lists of strings. Most helpers assert on the
 * response status, so a failed call stops the calling test at that point.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import static org.junit.Assert.assertEquals;

/** Users and reviews the review tests start from. */
final class ReviewFixture
{
    /**
     * Base path of the review resources; tests build paths as REVIEWS, a slash and a review id.
     */
    static final String REVIEWS = "/rest-service/reviews-v1";
    static final String PASSWORD = "secret";
    /** reviewers of the tests, made once: rvbob, rvcarol (both in group rvgroup) */
    static final Http BOB = Http.as("rvbob", PASSWORD);
    static final Http CAROL = Http.as("rvcarol", PASSWORD);

    /**
     * Set only after every setup request has been sent; read and written under the class lock.
     */
    private static boolean usersMade;

    private ReviewFixture()
    {
    }

    /**
     * Synchronized so that concurrent callers don't post twice. The setup answers are not checked,
     * so an error answer, for example for a user that already exists, does not fail setup.
     */
    static synchronized void users()
    {
        if (usersMade)
        {
            return;
        }
        // The group is made first so that each user can be added to it in the loop.
        Http.admin().post("/rest-service-fecru/admin/groups", "{\"name\":\"rvgroup\"}");
        for (String name : new String[] {"rvbob", "rvcarol"})
        {
            Http.admin().post("/rest-service-fecru/admin/users", "{\"name\":\"" + name + "\",\"displayName\":\"" + name
                    + " Reviewer\",\"email\":\"" + name + "@example.com\",\"password\":\"" + PASSWORD + "\"}");
            // PUT adds the user by name to rvgroup.
            Http.admin().put("/rest-service-fecru/admin/groups/rvgroup/users", "{\"name\":\"" + name + "\"}");
        }
        usersMade = true;
    }

    static JsonNode json(Resp resp)
    {
        try
        {
            return new ObjectMapper().readTree(resp.body);
        }
        catch (IOException e)
        {
            // Turns a body that is not JSON into a test failure that shows the status and the
            // body.
            throw new AssertionError("not JSON (" + resp.status + "): " + resp.body);
        }
    }

    /** a new review of the default project made by admin (moderator admin), as "reviewData" fields */
    static String create(String fields)
    {
        // fields is spliced raw after projectKey, so it must be empty or start with a comma. For
        // example, a name field gives {"reviewData":{"projectKey":"DEF","name":"x"}}.
        Resp resp = Http.admin().post(REVIEWS, "{\"reviewData\":{\"projectKey\":\"DEF\"" + fields + "}}");
        assertEquals(resp.body, 201, resp.status);
        return json(resp).get("permaId").get("id").getTextValue();
    }

    /** the given field of each entry of the array */
    static List<String> texts(JsonNode array, String... path)
    {
        List<String> result = new ArrayList<String>();
        // Walks path one field at a time from each entry. For path permaId, id, the entry
        // {"permaId":{"id":"DEF-1"}} yields DEF-1. A missing field throws NullPointerException,
        // and a field that is not text adds null.
        for (JsonNode entry : array)
        {
            JsonNode node = entry;
            for (String field : path)
            {
                node = node.get(field);
            }
            result.add(node.getTextValue());
        }
        return result;
    }

    /** perm ids of a list of reviews */
    static List<String> ids(Resp resp)
    {
        assertEquals(resp.body, 200, resp.status);
        JsonNode root = json(resp);
        // List resources answer under reviewData, or under detailedReviewData for the details
        // variants, and whichever key is present is read.
        JsonNode list = root.has("reviewData") ? root.get("reviewData") : root.get("detailedReviewData");
        return texts(list, "permaId", "id");
    }
}

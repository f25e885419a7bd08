package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.deleteWith;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.json;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UserResourceTest
{
    static final String USERS = "/rest-service-fecru/admin/users";

    static Resp createUser(String name, String password)
    {
        Resp resp = admin().post(USERS, "{\"name\":\"" + name + "\",\"password\":\"" + password
                + "\",\"email\":\"" + name + "@example.com\"}");
        assertEquals(resp.body, 201, resp.status);
        return resp;
    }

    @Test
    public void listIsPagedWithStartAndLimit()
    {
        createUser("cpage1", "secret");
        createUser("cpage2", "secret");
        createUser("cpage3", "secret");
        Resp all = admin().get(USERS);
        Resp page = admin().get(USERS + "?start=1&limit=2");
        assertEquals(200, page.status);
        JsonNode json = json(page);
        assertEquals(1, json.get("start").getIntValue());
        assertEquals(2, json.get("limit").getIntValue());
        assertEquals(2, json.get("size").getIntValue());
        assertFalse(json.get("lastPage").getBooleanValue());
        assertEquals(values(all, "name").subList(1, 3), values(page, "name"));
    }

    @Test
    public void createdUserIsFoundAndSignsIn()
    {
        Resp created = createUser("cnew", "pass1");
        assertTrue(created.header("Location").endsWith("/cnew"));
        JsonNode user = json(admin().get(USERS + "/cnew"));
        assertEquals("cnew", user.get("displayName").getTextValue());
        assertEquals("cnew@example.com", user.get("email").getTextValue());

        admin().post(GroupResourceTest.GROUPS, "{\"name\":\"cnew-admins\",\"admin\":true}");
        assertEquals(401, Http.as("cnew", "pass1").get(USERS).status);
        assertEquals(204, admin().put(USERS + "/cnew/groups", "{\"name\":\"cnew-admins\"}").status);
        assertEquals(200, Http.as("cnew", "pass1").get(USERS).status);
        assertEquals(401, Http.as("cnew", "wrong").get(USERS).status);
    }

    @Test
    public void updateChangesFieldsAndRenames()
    {
        createUser("cold", "pass1");
        admin().post(GroupResourceTest.GROUPS, "{\"name\":\"cold-admins\",\"admin\":true}");
        admin().put(USERS + "/cold/groups", "{\"name\":\"cold-admins\"}");
        Resp resp = admin().put(USERS + "/cold",
                "{\"name\":\"cnewname\",\"displayName\":\"C Old\",\"email\":\"c.old@example.com\",\"password\":\"pass2\"}");
        assertEquals(resp.body, 200, resp.status);
        assertEquals("cnewname", json(resp).get("name").getTextValue());
        assertEquals("C Old", json(resp).get("displayName").getTextValue());
        assertEquals("c.old@example.com", json(admin().get(USERS + "/cnewname")).get("email").getTextValue());
        assertEquals(404, admin().get(USERS + "/cold").status);
        assertEquals(200, Http.as("cnewname", "pass2").get(USERS).status);
        assertEquals(401, Http.as("cold", "pass2").get(USERS).status);
        assertEquals(401, Http.as("cnewname", "pass1").get(USERS).status);
    }

    @Test
    public void deleteRemovesUser()
    {
        createUser("cgone", "pass1");
        assertEquals(204, admin().delete(USERS + "/cgone").status);
        Resp resp = admin().get(USERS + "/cgone");
        assertEquals(404, resp.status);
        assertEquals("cgone", json(resp).get("name").getTextValue());
    }

    @Test
    public void userIsAddedToAndRemovedFromGroups()
    {
        createUser("cmember", "pass1");
        admin().post(GroupResourceTest.GROUPS, "{\"name\":\"cteam\"}");
        String groups = USERS + "/cmember/groups";
        assertEquals(204, admin().put(groups, "{\"name\":\"cteam\"}").status);
        assertEquals(304, admin().put(groups, "{\"name\":\"cteam\"}").status);
        assertEquals(values(admin().get(groups), "name").toString(), "[cteam]");
        assertEquals(204, deleteWith(groups, "{\"name\":\"cteam\"}").status);
        assertEquals(304, deleteWith(groups, "{\"name\":\"cteam\"}").status);
        assertTrue(values(admin().get(groups), "name").isEmpty());
        Resp unknown = admin().put(groups, "{\"name\":\"cnosuchgroup\"}");
        assertEquals(400, unknown.status);
        assertTrue(unknown.body.contains("cnosuchgroup"));
        assertEquals(404, admin().get(USERS + "/cnosuchuser/groups").status);
    }

    @Test
    public void createAndUpdateAreValidated()
    {
        createUser("ctaken", "pass1");
        String[][] cases = {
                {"{\"password\":\"pass1\",\"email\":\"a@example.com\"}", "name not set"},
                {"{\"name\":\"c bad\",\"password\":\"pass1\",\"email\":\"a@example.com\"}", "invalid user name"},
                {"{\"name\":\"cval\",\"email\":\"a@example.com\"}", "password not set"},
                {"{\"name\":\"cval\",\"password\":\"  abc \",\"email\":\"a@example.com\"}", "passwords must be at least 4 characters"},
                {"{\"name\":\"cval\",\"password\":\"pass1\"}", "email not set"},
                {"{\"name\":\"cval\",\"password\":\"pass1\",\"email\":\"no-at-sign\"}", "invalid email"},
                {"{\"name\":\"cval\",\"password\":\"pass1\",\"email\":\"ctaken@example.com\"}", "user with email ctaken@example.com already exist"},
                {"{\"name\":\"ctaken\",\"password\":\"pass1\",\"email\":\"other@example.com\"}", "User already exists"},
        };
        for (String[] c : cases)
        {
            Resp resp = admin().post(USERS, c[0]);
            assertEquals(c[0], 400, resp.status);
            assertTrue(resp.body, resp.body.contains(c[1]));
        }
        createUser("cother", "pass1");
        assertEquals(400, admin().put(USERS + "/cother", "{\"email\":\"ctaken@example.com\"}").status);
        assertEquals(200, admin().put(USERS + "/cother", "{\"email\":\"cother@example.com\"}").status);
        assertEquals(404, admin().put(USERS + "/cnosuchuser", "{\"displayName\":\"x\"}").status);
    }
}

package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.util.Arrays;

import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.deleteWith;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.json;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GroupResourceTest
{
    static final String GROUPS = "/rest-service-fecru/admin/groups";

    static void createGroup(String name, boolean admin)
    {
        Resp resp = admin().post(GROUPS, "{\"name\":\"" + name + "\",\"admin\":" + admin + "}");
        assertEquals(resp.body, 201, resp.status);
    }

    @Test
    public void listByPrefix()
    {
        createGroup("gx-one", false);
        createGroup("gx-two", true);
        createGroup("other-gx", false);
        assertEquals(Arrays.asList("gx-one", "gx-two"), values(admin().get(GROUPS + "?prefix=gx-"), "name"));
        assertEquals(Arrays.asList("gx-two"), values(admin().get(GROUPS + "?prefix=gx-&start=1&limit=5"), "name"));
    }

    @Test
    public void createGetUpdateDelete()
    {
        Resp created = admin().post(GROUPS, "{\"name\":\"g plain\"}");
        assertEquals(201, created.status);
        assertTrue(created.header("Location").endsWith("/g%20plain"));
        assertEquals(false, json(created).get("admin").getBooleanValue());

        Resp updated = admin().put(GROUPS + "/g%20plain", "{\"admin\":true}");
        assertEquals(200, updated.status);
        assertEquals("g plain", json(updated).get("name").getTextValue());
        assertEquals(true, json(admin().get(GROUPS + "/g%20plain")).get("admin").getBooleanValue());

        assertEquals(204, admin().delete(GROUPS + "/g%20plain").status);
        assertEquals(404, admin().get(GROUPS + "/g%20plain").status);
    }

    @Test
    public void membersAreAddedListedAndRemoved()
    {
        createGroup("g-members", false);
        UserResourceTest.createUser("gmember1", "pass1");
        UserResourceTest.createUser("gmember2", "pass1");
        String users = GROUPS + "/g-members/users";
        assertEquals(204, admin().put(users, "{\"name\":\"gmember2\"}").status);
        assertEquals(204, admin().put(users, "{\"name\":\"gmember1\"}").status);
        assertEquals(Arrays.asList("gmember1", "gmember2"), values(admin().get(users), "name"));
        assertEquals(204, deleteWith(users, "{\"name\":\"gmember1\"}").status);
        assertEquals(Arrays.asList("gmember2"), values(admin().get(users), "name"));
    }

    @Test
    public void memberOfAdminGroupIsAdmin()
    {
        createGroup("g-admins", true);
        UserResourceTest.createUser("gboss", "pass1");
        assertEquals(401, Http.as("gboss", "pass1").get(GROUPS).status);
        admin().put(GROUPS + "/g-admins/users", "{\"name\":\"gboss\"}");
        assertEquals(200, Http.as("gboss", "pass1").get(GROUPS).status);
        admin().put(GROUPS + "/g-admins", "{\"admin\":false}");
        assertEquals(401, Http.as("gboss", "pass1").get(GROUPS).status);
    }

    @Test
    public void unknownGroupsUsersAndNoChanges()
    {
        String missing = GROUPS + "/g-missing";
        for (Resp resp : Arrays.asList(admin().get(missing), admin().put(missing, "{\"admin\":true}"),
                admin().delete(missing), admin().get(missing + "/users"),
                admin().put(missing + "/users", "{\"name\":\"admin\"}")))
        {
            assertEquals(404, resp.status);
            assertEquals("g-missing", json(resp).get("name").getTextValue());
        }
        createGroup("g-errors", false);
        String users = GROUPS + "/g-errors/users";
        assertEquals(400, admin().put(users, "{\"name\":\"nobody-here\"}").status);
        assertEquals(400, deleteWith(users, "{\"name\":\"nobody-here\"}").status);
        assertEquals(304, deleteWith(users, "{\"name\":\"admin\"}").status);
        assertEquals(204, admin().put(users, "{\"name\":\"admin\"}").status);
        assertEquals(304, admin().put(users, "{\"name\":\"admin\"}").status);

        Resp rename = admin().put(GROUPS + "/g-errors", "{\"name\":\"g-renamed\"}");
        assertEquals(400, rename.status);
        assertTrue(rename.body.contains("Renaming group is not supported"));
    }
}

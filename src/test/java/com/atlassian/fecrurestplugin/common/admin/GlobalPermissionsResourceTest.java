package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.deleteWith;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.json;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.values;
import static org.junit.Assert.assertEquals;

public class GlobalPermissionsResourceTest
{
    static final String PERMISSIONS = "/rest-service-fecru/admin/global-permissions";

    private static String permissionsOf(String kind, String name)
    {
        return json(admin().get(PERMISSIONS + "/" + kind + "/" + name)).get("permissions").toString();
    }

    @Test
    public void groupsAndUsersHoldingPermissions()
    {
        GroupResourceTest.createGroup("gp-readers", false);
        GroupResourceTest.createGroup("gp-writers", false);
        UserResourceTest.createUser("gpuser", "pass1");
        assertEquals(204, admin().put(PERMISSIONS + "/groups/gp-writers", "[\"LOGIN\",\"CREATE_REVIEWS\"]").status);
        assertEquals(204, admin().put(PERMISSIONS + "/users/gpuser", "[\"CREATE_PROJECTS\"]").status);
        assertEquals("[\"LOGIN\",\"CREATE_REVIEWS\"]", permissionsOf("groups", "gp-writers"));
        assertEquals("[\"CREATE_PROJECTS\"]", permissionsOf("users", "gpuser"));
        assertEquals("[]", permissionsOf("groups", "gp-readers"));

        Resp listed = admin().get(PERMISSIONS + "/groups?name=GP-");
        assertEquals(Arrays.asList("gp-writers"), values(listed, "name"));
        assertEquals("[\"LOGIN\",\"CREATE_REVIEWS\"]", json(listed).get("values").get(0).get("permissions").toString());
        assertEquals(Arrays.asList("gpuser"), values(admin().get(PERMISSIONS + "/users?name=gpus"), "name"));

        assertEquals(204, deleteWith(PERMISSIONS + "/groups/gp-writers", "[\"LOGIN\"]").status);
        assertEquals("[\"CREATE_REVIEWS\"]", permissionsOf("groups", "gp-writers"));
        deleteWith(PERMISSIONS + "/users/gpuser", "[\"CREATE_PROJECTS\"]");
        assertEquals(Collections.emptyList(), values(admin().get(PERMISSIONS + "/users?name=gpus"), "name"));
    }

    @Test
    public void availableGroupsAndUsersHoldNoneAndArePagedAfterFiltering()
    {
        for (String name : Arrays.asList("av-1", "av-2", "av-3", "av-4"))
        {
            GroupResourceTest.createGroup(name, false);
            UserResourceTest.createUser(name, "pass1");
        }
        admin().put(PERMISSIONS + "/groups/av-2", "[\"LOGIN\"]");
        admin().put(PERMISSIONS + "/users/av-1", "[\"LOGIN\"]");
        assertEquals(Arrays.asList("av-3", "av-4"), values(admin().get(PERMISSIONS + "/available-groups?name=av-&start=1&limit=2"), null));
        assertEquals(Arrays.asList("av-2", "av-3"), values(admin().get(PERMISSIONS + "/available-users?name=av-&limit=2"), null));
    }

    @Test
    public void namingEveryTypeRemovesAll()
    {
        GroupResourceTest.createGroup("gp-all", false);
        UserResourceTest.createUser("gpall", "pass1");
        String all = "[\"CREATE_PROJECTS\",\"LOGIN\",\"CREATE_REVIEWS\"]";
        for (String path : Arrays.asList(PERMISSIONS + "/groups/gp-all", PERMISSIONS + "/users/gpall"))
        {
            admin().put(path, all);
            assertEquals(3, json(admin().get(path)).get("permissions").size());
            assertEquals(204, deleteWith(path, all).status);
            assertEquals("[]", json(admin().get(path)).get("permissions").toString());
        }
        assertEquals(Collections.emptyList(), values(admin().get(PERMISSIONS + "/groups?name=gp-all"), "name"));
        assertEquals(400, admin().put(PERMISSIONS + "/groups/gp-nosuch", "[\"LOGIN\"]").status);
    }
}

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
import static org.junit.Assert.assertTrue;

public class PermissionSchemeResourceTest
{
    static final String SCHEMES = "/rest-service-fecru/admin/permission-schemes";

    @Test
    public void schemesAreListedCreatedCopiedRenamedAndDeleted()
    {
        assertEquals(1, values(admin().get(SCHEMES + "?name=default"), "name").size());
        Resp created = admin().post(SCHEMES, "{\"name\":\"ps one\"}");
        assertEquals(201, created.status);
        assertTrue(created.header("Location").endsWith("/ps%20one"));
        admin().put(SCHEMES + "/ps%20one/users", "{\"name\":\"admin\",\"action\":\"view\"}");

        assertEquals(201, admin().post(SCHEMES + "?copyFrom=ps%20one", "{\"name\":\"ps-copy\"}").status);
        assertEquals("[action:view]", values(admin().get(SCHEMES + "/ps-copy/users"), "action").toString());
        assertEquals(Arrays.asList("ps-copy"), values(admin().get(SCHEMES + "?name=PS-C"), "name"));

        Resp renamed = admin().put(SCHEMES + "/ps-copy", "{\"name\":\"ps-renamed\"}");
        assertEquals("ps-renamed", json(renamed).get("name").getTextValue());
        assertEquals(404, admin().get(SCHEMES + "/ps-copy").status);
        assertEquals(200, admin().get(SCHEMES + "/ps-renamed").status);

        assertEquals(204, admin().delete(SCHEMES + "/ps-renamed").status);
        assertEquals(404, admin().get(SCHEMES + "/ps-renamed").status);
    }

    @Test
    public void projectsUsingScheme()
    {
        admin().post(SCHEMES, "{\"name\":\"ps-used\"}");
        ProjectResourceTest.createProject("PSUSED", "ps-used");
        assertEquals(Arrays.asList("PSUSED"), values(admin().get(SCHEMES + "/ps-used/projects"), null));
    }

    @Test
    public void associationsAreListedAddedAndDeleted()
    {
        admin().post(SCHEMES, "{\"name\":\"ps-assoc\"}");
        for (String kind : Arrays.asList("users", "groups", "review-roles"))
        {
            String path = SCHEMES + "/ps-assoc/" + kind;
            assertEquals(204, admin().put(path, "{\"name\":\"alpha\",\"action\":\"view\"}").status);
            assertEquals(304, admin().put(path, "{\"name\":\"alpha\",\"action\":\"action:view\"}").status);
            admin().put(path, "{\"name\":\"beta\",\"action\":\"action:comment\"}");
            assertEquals(Arrays.asList("alpha", "beta"), values(admin().get(path), "name"));
            assertEquals(Arrays.asList("beta"), values(admin().get(path + "?name=BET"), "name"));
            assertEquals(Arrays.asList("alpha"), values(admin().get(path + "?action=action:view"), "name"));
            assertEquals(204, deleteWith(path, "{\"name\":\"alpha\",\"action\":\"view\"}").status);
            assertEquals(304, deleteWith(path, "{\"name\":\"alpha\",\"action\":\"view\"}").status);
            assertEquals(Arrays.asList("beta"), values(admin().get(path), "name"));
        }
        for (String kind : Arrays.asList("logged-in-users", "anonymous-users"))
        {
            String path = SCHEMES + "/ps-assoc/" + kind;
            assertEquals(204, admin().put(path, "{\"action\":\"view\"}").status);
            assertEquals(304, admin().put(path, "{\"action\":\"view\"}").status);
            assertEquals(Arrays.asList("action:view"), values(admin().get(path + "?action=action:view"), "action"));
            assertEquals(204, deleteWith(path, "{\"action\":\"view\"}").status);
            assertEquals(304, deleteWith(path, "{\"action\":\"view\"}").status);
            assertEquals(Collections.emptyList(), values(admin().get(path), "action"));
        }
    }

    @Test
    public void unknownSchemeAnswers404()
    {
        String missing = SCHEMES + "/ps-missing";
        for (Resp resp : Arrays.asList(admin().get(missing), admin().put(missing, "{\"name\":\"x\"}"),
                admin().delete(missing), admin().get(missing + "/projects"),
                admin().put(missing + "/users", "{\"name\":\"admin\",\"action\":\"view\"}"),
                admin().post(SCHEMES + "?copyFrom=ps-missing", "{\"name\":\"ps-never\"}")))
        {
            assertEquals(404, resp.status);
            assertTrue(resp.body, resp.body.contains("Permission scheme with name: ps-missing doesn't exist"));
        }
        assertEquals(404, admin().get(SCHEMES + "/ps-never").status);
    }
}

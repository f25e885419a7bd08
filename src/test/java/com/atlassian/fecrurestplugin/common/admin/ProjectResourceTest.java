package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.util.Arrays;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static com.atlassian.fecrurestplugin.Http.admin;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.deleteWith;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.json;
import static com.atlassian.fecrurestplugin.common.admin.AdminJson.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProjectResourceTest
{
    static final String PROJECTS = "/rest-service-fecru/admin/projects";

    static Resp createProject(String key, String scheme)
    {
        Resp resp = admin().post(PROJECTS, "{\"key\":\"" + key + "\",\"name\":\"Project " + key
                + "\",\"permissionSchemeName\":\"" + scheme + "\",\"defaultRepositoryName\":\"gitrepo\"}");
        assertEquals(resp.body, 201, resp.status);
        return resp;
    }

    @Test
    public void listWithFilters()
    {
        createProject("PLA", "default");
        createProject("PLB", "default");
        assertTrue(values(admin().get(PROJECTS), "key").containsAll(Arrays.asList("PLA", "PLB")));
        assertEquals(Arrays.asList("PLB"), values(admin().get(PROJECTS + "?key=plb"), "key"));
        assertEquals(Arrays.asList("PLA"), values(admin().get(PROJECTS + "?name=project%20pla&defaultRepositoryName=gitr&permissionSchemeName=defa"), "key"));
    }

    @Test
    public void createAndGet()
    {
        Resp created = createProject("PNEW", "default");
        assertTrue(created.header("Location").endsWith("/PNEW"));
        JsonNode project = json(admin().get(PROJECTS + "/PNEW"));
        assertEquals("Project PNEW", project.get("name").getTextValue());
        assertEquals("gitrepo", project.get("defaultRepositoryName").getTextValue());
        assertEquals("default", project.get("permissionSchemeName").getTextValue());
    }

    @Test
    public void updateMayChangeKey()
    {
        createProject("PUPD", "default");
        admin().post(PermissionSchemeResourceTest.SCHEMES, "{\"name\":\"pupd-scheme\"}");
        Resp updated = admin().put(PROJECTS + "/PUPD", "{\"name\":\"Renamed\",\"permissionSchemeName\":\"pupd-scheme\"}");
        assertEquals(updated.body, 200, updated.status);
        assertEquals("Renamed", json(updated).get("name").getTextValue());
        assertEquals("pupd-scheme", json(updated).get("permissionSchemeName").getTextValue());
        assertEquals("gitrepo", json(updated).get("defaultRepositoryName").getTextValue());

        assertEquals(200, admin().put(PROJECTS + "/PUPD", "{\"key\":\"PUPD2\"}").status);
        assertEquals(404, admin().get(PROJECTS + "/PUPD").status);
        assertEquals("Renamed", json(admin().get(PROJECTS + "/PUPD2")).get("name").getTextValue());
    }

    private static String createReview(String key)
    {
        Resp resp = admin().post("/rest-service/reviews-v1", "{\"reviewData\":{\"projectKey\":\"" + key + "\",\"name\":\"r\"}}");
        return json(resp).get("permaId").get("id").getTextValue();
    }

    @Test
    public void deleteWithReviews()
    {
        createProject("PDEL", "default");
        String review = createReview("PDEL");
        assertEquals(204, admin().delete(PROJECTS + "/PDEL?deleteProjectReviews=true").status);
        assertEquals(404, admin().get(PROJECTS + "/PDEL").status);
        assertEquals(404, admin().get("/rest-service/reviews-v1/" + review).status);
    }

    @Test
    public void reviewerUsersAndGroups()
    {
        createProject("PREV", "default");
        GroupResourceTest.createGroup("prev-group", false);
        String[][] lists = {{"default-reviewer-users", "admin"}, {"allowed-reviewer-users", "admin"},
                {"default-reviewer-groups", "prev-group"}, {"allowed-reviewer-groups", "prev-group"}};
        for (String[] list : lists)
        {
            String path = PROJECTS + "/PREV/" + list[0];
            String body = "{\"name\":\"" + list[1] + "\"}";
            assertEquals(204, admin().put(path, body).status);
            assertEquals(304, admin().put(path, body).status);
            assertEquals(Arrays.asList(list[1]), values(admin().get(path), "name"));
            assertEquals(204, deleteWith(path, body).status);
            assertEquals(304, deleteWith(path, body).status);
            assertEquals(Collections.emptyList(), values(admin().get(path), "name"));
        }
    }

    @Test
    public void moveReviews()
    {
        createProject("PFROM", "default");
        createProject("PTO", "default");
        String review = createReview("PFROM");
        assertEquals(204, admin().put(PROJECTS + "/PFROM/move-reviews/PTO", "").status);
        assertEquals("PTO", json(admin().get("/rest-service/reviews-v1/" + review)).get("projectKey").getTextValue());
        Resp missing = admin().put(PROJECTS + "/PGONE/move-reviews/PNONE", "");
        assertEquals(404, missing.status);
        assertTrue(missing.body.contains("PGONE"));
    }

    @Test
    public void missingProjectAnswers404()
    {
        String missing = PROJECTS + "/PMISSING";
        for (Resp resp : Arrays.asList(admin().get(missing), admin().put(missing, "{\"name\":\"x\"}"),
                admin().delete(missing), admin().get(missing + "/default-reviewer-users"),
                admin().put(missing + "/allowed-reviewer-groups", "{\"name\":\"x\"}"),
                admin().put(PROJECTS + "/DEF/move-reviews/PMISSING", "")))
        {
            assertEquals(404, resp.status);
            assertTrue(resp.body, resp.body.contains("Project with key: PMISSING doesn't exist"));
        }
    }
}

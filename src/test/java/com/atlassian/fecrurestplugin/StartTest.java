package com.atlassian.fecrurestplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    private static final String SETTINGS = "/rest-service-fecru/admin/pluginsettings/global/";
    private static final String INDEX = "/rest-service-fecru/admin/repositories/gitrepo/incremental-index";
    private static final String SCAN = "/rest-service-fecru/admin/repositories-v1/gitrepo/scan";

    private static void assertRefusedByAdminInterceptor(Resp resp)
    {
        assertEquals(resp.toString(), 401, resp.status);
        assertTrue(resp.body, resp.body.contains("\"code\":\"401\""));
    }

    private static Resp withToken(Http caller, String method, String path, String token)
    {
        return caller.send(method, path, null, null, "Accept", "application/json", "X-Api-Key", token);
    }

    @Test
    public void onlyAdminsReachAdminResources()
    {
        assertEquals(201, Http.admin().post("/rest-service-fecru/admin/users",
            "{\"name\":\"starter\",\"displayName\":\"Starter\",\"email\":\"starter@example.com\",\"password\":\"secret\"}").status);

        assertRefusedByAdminInterceptor(Http.anonymous().get(SETTINGS + "any"));
        assertRefusedByAdminInterceptor(Http.as("starter", "secret").get(SETTINGS + "any"));
        assertRefusedByAdminInterceptor(Http.as("admin", "wrong").get(SETTINGS + "any"));
        assertEquals(204, Http.admin().get(SETTINGS + "any").status);

        // no @AnonymousAllowed: anonymous callers are refused, signed-in ones served
        Resp anonymous = Http.anonymous().get("/rest-service-fecru/admin/repositories");
        assertEquals(anonymous.toString(), 401, anonymous.status);
        assertEquals(200, Http.as("starter", "secret").get("/rest-service-fecru/admin/repositories").status);
    }

    @Test
    public void pluginSettingsKeepWhatIsPut()
    {
        assertEquals(204, Http.admin().put(SETTINGS + "colour", "{\"value\":\"blue\"}").status);
        Resp got = Http.admin().get(SETTINGS + "colour");
        assertEquals(200, got.status);
        assertEquals("{\"value\":\"blue\"}", got.body);

        assertEquals(204, Http.admin().get(SETTINGS + "never.set").status);
        assertEquals(400, Http.admin().put(SETTINGS + "colour", "{\"value\":").status);
    }

    @Test
    public void adminApiTokenActsAsAdministrator()
    {
        assertEquals(202, withToken(Http.anonymous(), "PUT", INDEX, Http.API_TOKEN).status);
        Resp scanned = withToken(Http.anonymous(), "POST", SCAN, Http.API_TOKEN);
        assertEquals(scanned.toString(), 200, scanned.status);

        assertRefusedByAdminInterceptor(withToken(Http.anonymous(), "PUT", INDEX, "wrong"));
        assertRefusedByAdminInterceptor(withToken(Http.admin(), "POST", SCAN, "wrong"));

        // without the token, AdminInterceptor decides
        assertRefusedByAdminInterceptor(Http.anonymous().put(INDEX, null));
        assertRefusedByAdminInterceptor(Http.anonymous().post(SCAN, null));
        assertEquals(202, Http.admin().put(INDEX, null).status);
        assertEquals(200, Http.admin().post(SCAN, null).status);
    }
}

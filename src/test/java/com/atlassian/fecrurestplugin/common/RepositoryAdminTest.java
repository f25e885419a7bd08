package com.atlassian.fecrurestplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.fecrurestplugin.Http;
import com.atlassian.fecrurestplugin.Resp;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;

public class RepositoryAdminTest
{
    private static final String REPOS = "/rest-service-fecru/admin/repositories/";
    private static final String V1 = "/rest-service-fecru/admin/repositories-v1/";
    private static final String PERMS = "/rest-service-fecru/admin/repository-permissions/";
    private final Http admin = Http.admin();

    private static JsonNode json(Resp resp, int status) throws Exception
    {
        assertEquals(resp.toString(), status, resp.status);
        return new ObjectMapper().readTree(resp.body.isEmpty() ? "null" : resp.body);
    }

    private static void same(String expected, JsonNode actual) throws Exception
    {
        assertEquals(new ObjectMapper().readTree(expected), actual);
    }

    private static void fails(Resp resp, int status, String message)
    {
        assertEquals(resp.toString(), status, resp.status);
        assertTrue(resp.body, resp.body.contains(message));
    }

    private Resp create(String name, String type, String block)
    {
        return admin.post(REPOS, "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"enabled\":true,\"" + type + "\":" + block + "}");
    }

    private JsonNode requests(String name) throws Exception
    {
        return json(admin.get(V1 + name), 200).path("indexingStatus").path("requests");
    }

    @Test
    public void listAndGet() throws Exception
    {
        String svn = json(admin.get(REPOS + "?type=svn&started=true"), 200).path("values").toString();
        assertTrue(svn, svn.contains("\"name\":\"svnrepo\"") && !svn.contains("\"type\":\"git\""));
        JsonNode page = json(admin.get(REPOS + "?enabled=true&limit=1"), 200);
        assertEquals(1, page.path("values").size());
        assertFalse(page.path("lastPage").asBoolean());
        JsonNode git = json(admin.get(REPOS + "gitrepo"), 200);
        assertEquals("git", git.path("type").asText());
        assertTrue(git.path("enabled").asBoolean());
    }

    @Test
    public void createEachTypeThenUpdateAndDelete() throws Exception
    {
        Resp cvs = create("a-cvs", "cvs", "{\"dir\":\"/cvsroot/a\"}");
        assertEquals("/cvsroot/a", json(cvs, 201).path("cvs").path("dir").asText());
        assertTrue(cvs.header("Location"), cvs.header("Location").endsWith("a-cvs"));
        JsonNode svn = json(create("a-svn", "svn", "{\"url\":\"https://svn/a\",\"auth\":{\"username\":\"u\",\"password\":\"p\"}}"), 201);
        assertEquals("u", svn.path("svn").path("auth").path("username").asText());
        assertTrue(svn.path("svn").path("auth").path("password").isMissingNode());
        json(create("a-hg", "hg", "{\"location\":\"https://hg/a\"}"), 201);
        json(create("a-p4", "p4", "{\"host\":\"perforce\",\"port\":1666,\"path\":\"//depot/a/...\"}"), 201);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        json(create("a-git", "git", "{\"location\":\"ssh://git/a\",\"auth\":{\"authType\":\"key\",\"privateKey\":\""
            + "-----BEGIN PRIVATE KEY-----" + key + "-----END PRIVATE KEY-----\"}}"), 201);
        JsonNode auth = json(admin.get(REPOS + "a-git"), 200).path("git").path("auth");
        assertTrue(auth.toString(), auth.path("publicKey").asText().startsWith("ssh-rsa AAAA"));
        assertTrue(auth.path("privateKey").isMissingNode());

        JsonNode updated = json(admin.put(REPOS + "a-svn", "{\"description\":\"new\",\"svn\":{\"blockSize\":50}}"), 200);
        assertEquals("new", updated.path("description").asText());
        assertEquals(50, updated.path("svn").path("blockSize").asInt());
        assertEquals("https://svn/a", json(admin.get(REPOS + "a-svn"), 200).path("svn").path("url").asText());

        assertEquals(204, admin.delete(REPOS + "a-cvs").status);
        assertEquals(404, admin.get(REPOS + "a-cvs").status);
    }

    @Test
    public void startStopAndIndexCommands() throws Exception
    {
        json(create("a-life", "git", "{\"location\":\"ssh://git/life\"}"), 201);
        assertEquals(202, admin.put(REPOS + "a-life/stop", null).status);
        assertEquals("STOPPED", json(admin.get(V1 + "a-life"), 200).path("state").asText());
        assertTrue(json(admin.get("/rest-service-fecru/indexing-status-v1/status/a-life"), 200).path("isStopped").asBoolean());
        assertEquals(202, admin.put(REPOS + "a-life/start", null).status);
        assertEquals("RUNNING", json(admin.get(V1 + "a-life"), 200).path("state").asText());

        assertEquals(202, admin.put(REPOS + "a-life/incremental-index", null).status);
        assertEquals(204, admin.put(REPOS + "a-life/incremental-index?wait=true", null).status);
        for (String command : new String[] {"full-incremental-index", "reindex-source", "reindex-reviews", "reindex-linecount",
            "reindex-search", "reindex-changeset-discussion", "rescan-metadata?from=1&to=2"})
        {
            assertEquals(command, 202, admin.put(REPOS + "a-life/" + command, null).status);
        }
        assertEquals("[\"incremental-index\",\"incremental-index\",\"full-incremental-index\",\"reindex-source\",\"reindex-reviews\","
            + "\"reindex-linecount\",\"reindex-search\",\"reindex-discussions\",\"rescan-metadata 1..2\"]", requests("a-life").toString());
    }

    @Test
    public void indexingStatusComesFromTheScan() throws Exception
    {
        JsonNode status = json(admin.get("/rest-service-fecru/indexing-status-v1/status/gitrepo"), 200);
        assertEquals(100.0, status.path("scanningPercentage").asDouble(), 0);
        assertEquals(100.0, status.path("indexingPercentage").asDouble(), 0);
        assertFalse(status.path("isStopped").asBoolean());
        assertEquals(4, json(admin.get(V1 + "gitrepo"), 200).path("indexingStatus").path("changesetsScanned").asInt());
    }

    @Test
    public void permissionsGroupsAndUpdateOptions() throws Exception
    {
        json(create("a-opts", "cvs", "{\"dir\":\"/cvsroot/opts\"}"), 201);
        JsonNode permissions = json(admin.put(REPOS + "a-opts/permissions", "{\"useDefaults\":false,\"allowAnonymous\":true}"), 200);
        same("{\"useDefaults\":false,\"allowAnonymous\":true,\"allowLoggedIn\":true}", permissions);
        assertEquals(permissions, json(admin.get(REPOS + "a-opts/permissions"), 200));
        same("{\"allowAnonymous\":false,\"allowLoggedIn\":false}", json(admin.put(REPOS + "~defaults/permissions", "{\"allowLoggedIn\":false}"), 200));
        json(admin.put(REPOS + "~defaults/permissions", "{\"allowLoggedIn\":true}"), 200);

        String group = "{\"name\":\"devs\"}";
        assertEquals(204, admin.put(REPOS + "a-opts/permissions/groups", group).status);
        assertEquals(304, admin.put(REPOS + "a-opts/permissions/groups", group).status);
        assertEquals("[\"devs\"]", json(admin.get(REPOS + "a-opts/permissions/groups"), 200).path("values").toString());
        assertEquals(204, admin.send("DELETE", REPOS + "a-opts/permissions/groups", "application/json", group).status);
        assertEquals(304, admin.send("DELETE", REPOS + "a-opts/permissions/groups", "application/json", group).status);

        assertTrue(json(admin.get(REPOS + "a-opts/updates"), 200).path("useDefaults").asBoolean());
        JsonNode cvs = json(admin.put(REPOS + "a-opts/updates", "{\"useDefaults\":false,\"cvs\":{\"historyFile\":\"CVSROOT/history\"}}"), 200);
        same("{\"useDefaults\":false,\"pollingInterval\":\"1 minute\",\"cvs\":{\"historyFile\":\"CVSROOT/history\"}}", cvs);
        JsonNode polled = json(admin.put(REPOS + "svnrepo/updates", "{\"useDefaults\":false,\"pollingInterval\":\"5 minutes\"}"), 200);
        same("{\"useDefaults\":false,\"pollingInterval\":\"5 minutes\"}", polled);
        same("{\"useDefaults\":true}", json(admin.put(REPOS + "svnrepo/updates", "{\"useDefaults\":true}"), 200));
    }

    @Test
    public void olderCommands() throws Exception
    {
        for (String type : new String[] {"CVS", "SUBVERSION", "HG", "PERFORCE"})
        {
            JsonNode added = json(admin.post(V1, "{\"type\":\"" + type + "\",\"name\":\"a-v1" + type + "\",\"url\":\"u\",\"path\":\"p\"}"), 200);
            assertEquals("a-v1" + type, added.path("name").asText());
        }
        JsonNode status = json(admin.post(V1, "{\"type\":\"GIT\",\"name\":\"a-old\",\"url\":\"https://git/old\"}"), 200);
        ((ObjectNode) status).remove("indexingStatus");
        same("{\"name\":\"a-old\",\"displayName\":\"a-old\",\"state\":\"STOPPED\",\"enabled\":false}", status);
        assertTrue(json(admin.post(V1 + "a-old/enable", null), 200).path("enabled").asBoolean());
        assertEquals("RUNNING", json(admin.post(V1 + "a-old/start", null), 200).path("state").asText());
        assertEquals("[]", json(admin.post(V1 + "a-old/scan", null), 200).toString());
        for (String command : new String[] {"reindex-source", "reindex-reviews", "reindex-linecount", "reindex-search", "reindex-discussions"})
        {
            json(admin.post(V1 + "a-old/" + command, null), 200);
        }
        assertEquals("[\"scan\",\"reindex-source\",\"reindex-reviews\",\"reindex-linecount\",\"reindex-search\",\"reindex-discussions\"]",
            requests("a-old").toString());
        assertEquals("STOPPED", json(admin.post(V1 + "a-old/stop", null), 200).path("state").asText());
        assertFalse(json(admin.post(V1 + "a-old/disable", null), 200).path("enabled").asBoolean());
        assertEquals("[]", json(admin.delete(V1 + "a-old/"), 200).toString());
        assertEquals(404, admin.get(V1 + "a-old").status);

        json(admin.post(V1 + "a-v1CVS/enable", null), 200);
        json(admin.post(V1 + "a-v1CVS/start", null), 200);
        assertEquals("[\"scan-cvs\"]", json(admin.post(V1 + "a-v1CVS/scan-cvs", null), 200).path("indexingStatus").path("requests").toString());
        json(admin.post(V1 + "svnrepo/rescan-metadata?from=1&to=2", null), 200);
        assertTrue(requests("svnrepo").toString().contains("\"rescan-metadata 1..2\""));
    }

    @Test
    public void repositoryPermissions() throws Exception
    {
        json(create("a-perm", "hg", "{\"location\":\"https://hg/perm\"}"), 201);
        for (String user : new String[] {"a-owner", "a-member", "a-plain"})
        {
            admin.post("/rest-service-fecru/admin/users", "{\"name\":\"" + user + "\",\"email\":\"" + user + "@example.com\",\"password\":\"pass\"}");
        }
        admin.post("/rest-service-fecru/admin/groups", "{\"name\":\"a-keepers\"}");
        admin.put("/rest-service-fecru/admin/groups/a-keepers/users", "{\"name\":\"a-member\"}");

        assertEquals(204, admin.put(PERMS + "a-perm/users/a-owner", "[\"ADMIN\",\"READ\"]").status);
        assertEquals(304, admin.put(PERMS + "a-perm/users/a-owner", "[\"ADMIN\"]").status);
        assertEquals(204, admin.put(PERMS + "a-perm/groups/a-keepers", "[\"ADMIN\"]").status);
        same("[{\"name\":\"a-owner\",\"permissions\":[\"READ\",\"ADMIN\"]}]", json(admin.get(PERMS + "a-perm/users?name=OWN"), 200).path("values"));
        same("[{\"name\":\"a-keepers\",\"permissions\":[\"ADMIN\"]}]", json(admin.get(PERMS + "a-perm/groups"), 200).path("values"));
        assertEquals("[\"ADMIN\"]", json(admin.get(PERMS + "a-perm/groups/a-keepers"), 200).toString());
        String available = json(admin.get(PERMS + "a-perm/available-users?name=a-"), 200).path("values").toString();
        assertTrue(available, available.contains("\"a-plain\"") && !available.contains("\"a-owner\""));
        assertFalse(json(admin.get(PERMS + "a-perm/available-groups"), 200).path("values").toString().contains("a-keepers"));

        assertEquals("[\"READ\",\"ADMIN\"]", json(Http.as("a-owner", "pass").get(PERMS + "a-perm/users/a-owner"), 200).toString());
        assertEquals(200, Http.as("a-member", "pass").get(PERMS + "a-perm/groups").status);
        assertEquals(403, Http.as("a-plain", "pass").get(PERMS + "a-perm/users").status);
        assertEquals(403, Http.anonymous().get(PERMS + "a-perm/users").status);

        assertEquals(204, admin.send("DELETE", PERMS + "a-perm/users/a-owner", "application/json", "[\"ADMIN\"]").status);
        assertEquals(304, admin.send("DELETE", PERMS + "a-perm/users/a-owner", "application/json", "[\"ADMIN\"]").status);
        assertEquals(403, Http.as("a-owner", "pass").get(PERMS + "a-perm/users").status);
    }

    @Test
    public void errors() throws Exception
    {
        fails(create("a-bad", "cvs", "{}"), 400, "cvs.dir not set");
        fails(create("a-bad", "svn", "{\"auth\":{}}"), 400, "svn.url not set");
        fails(create("a-bad", "git", "{\"auth\":{\"authType\":\"key\"}}"), 400, "git.location not set");
        fails(create("a-bad", "hg", "{\"location\":\"\"}"), 400, "hg.location can not be empty");
        fails(create("a-bad", "p4", "{\"host\":\"perforce\",\"path\":\"//depot/...\"}"), 400, "p4.port not set");
        fails(admin.post(REPOS, "{\"name\":\"a-bad\",\"type\":\"git\"}"), 400, "git not set");
        fails(admin.post(REPOS, "{\"name\":\"a-bad\",\"type\":\"git\",\"svn\":{}}"), 400, "svn properties set for repository of type: git");
        fails(create("gitrepo", "git", "{\"location\":\"x\"}"), 400, "Repository: gitrepo already exists");
        fails(admin.put(REPOS + "gitrepo", "{\"name\":\"other\"}"), 400, "Not allowed to change repository name from: gitrepo to other");
        fails(admin.put(REPOS + "gitrepo", "{\"type\":\"svn\"}"), 400, "Not allowed to change repository type from: git to svn");
        String tooLong = new String(new char[101]).replace('\0', 'n');
        fails(create(tooLong, "git", "{\"location\":\"x\"}"), 400, "name too long: 101 (max: 100)");
        fails(admin.put(REPOS + "gitrepo", "{\"displayName\":\"" + tooLong + "\"}"), 400, "display name too long: 101 (max: 100)");
        assertEquals(404, admin.get(REPOS + "nosuchrepo").status);

        json(admin.post(V1, "{\"type\":\"SUBVERSION\",\"name\":\"a-stopped\",\"url\":\"https://svn/stopped\"}"), 200);
        fails(admin.post(V1 + "a-stopped/reindex-reviews", null), 409, "Repository needs to be enabled and running");
        fails(admin.post(V1 + "a-stopped/start", null), 409, "Repository a-stopped is disabled");
        fails(admin.put(REPOS + "a-stopped/start", null), 409, "Repository a-stopped is disabled");
        fails(admin.put(REPOS + "a-stopped/reindex-search", null), 409, "Repository a-stopped is not running");
        fails(admin.post(V1 + "gitrepo/scan-cvs", null), 409, "Only supported for [CVS]");
        fails(admin.post(V1 + "gitrepo/rescan-metadata?from=1&to=2", null), 409, "Only supported for [SVN, P4]");
        fails(admin.post(V1 + "svnrepo/rescan-metadata?from=1", null), 400, "No to revision param specified");
        fails(admin.put(REPOS + "svnrepo/rescan-metadata?to=2", null), 400, "from revision not set");
        assertEquals(404, admin.post(V1 + "nosuchrepo/rescan-metadata", null).status);
    }
}

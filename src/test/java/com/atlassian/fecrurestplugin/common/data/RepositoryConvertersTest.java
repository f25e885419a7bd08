package com.atlassian.fecrurestplugin.common.data;

import static com.atlassian.fecrurestplugin.common.data.RepositoryRestDataTest.fails;
import static com.atlassian.fecrurestplugin.common.data.RepositoryRestDataTest.repo;
import static com.atlassian.fecrurestplugin.common.data.RepositoryRestDataTest.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.fecrurestplugin.common.data.converter.RepositoryDataConverter;
import com.atlassian.fecrurestplugin.common.data.converter.RepositoryRestDataConverter;
import com.atlassian.fecrurestplugin.util.BadRequestException;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

public class RepositoryConvertersTest {

    private final SshKeyService keys = new SshKeyService();
    private final RepositoryDataConverter toHost = new RepositoryDataConverter(keys);
    private final RepositoryRestDataConverter toRest = new RepositoryRestDataConverter(keys);

    private RepositoryRestData roundTrip(RepositoryRestData data, RepositoryData.Type type) {
        data.description = "about";
        data.enabled = true;
        data.validateOnCreate();
        RepositoryData host = toHost.from(data);
        assertEquals(type, host.getType());
        RepositoryRestData back = toRest.from(host);
        assertEquals(data.type, back.type);
        assertEquals("r", back.displayName);
        assertEquals("about", back.description);
        assertEquals(Boolean.TRUE, back.enabled);
        return back;
    }

    @Test
    public void eachTypeGoesToTheHostAndBack() throws Exception {
        RepositoryRestData cvs = repo("cvs");
        cvs.cvs = new CvsRepositoryRestData();
        cvs.cvs.dir = "/cvsroot/r";
        cvs.cvs.charset = "UTF-8";
        RepositoryRestData cvsBack = roundTrip(cvs, RepositoryData.Type.CVS);
        assertEquals("/cvsroot/r", cvsBack.cvs.dir);
        assertEquals("UTF-8", cvsBack.cvs.charset);

        RepositoryRestData svn = repo("svn");
        svn.svn = new SvnRepositoryRestData().auth(BasicAuthenticationRestData.create("u", "p"));
        svn.svn.url = "https://svn/r";
        svn.svn.initialImport = "full";
        svn.svn.trunks = Collections.singletonList(rule("trunk", "trunk"));
        RepositoryRestData svnBack = roundTrip(svn, RepositoryData.Type.SUBVERSION);
        assertEquals("https://svn/r", svnBack.svn.url);
        assertEquals("p", svnBack.svn.auth.password);
        assertEquals("full", svnBack.svn.initialImport);
        assertEquals("trunk", svnBack.svn.trunks.get(0).name);
        assertNull(svnBack.svn.tags);

        RepositoryRestData git = repo("git");
        git.git = new GitRepositoryRestData();
        git.git.location = "ssh://host/r.git";
        git.git.renameDetection = "copies";
        git.git.auth = new KeyAuthenticationRestData();
        git.git.auth.authType = "key";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        git.git.auth.privateKey = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        RepositoryRestData gitBack = roundTrip(git, RepositoryData.Type.GIT);
        assertEquals("copies", gitBack.git.renameDetection);
        assertEquals("key", gitBack.git.auth.authType);
        assertTrue(gitBack.git.auth.publicKey, gitBack.git.auth.publicKey.startsWith("ssh-rsa AAAA"));
        assertTrue(keys.hasPublicKey("r"));

        RepositoryRestData hg = repo("hg");
        hg.hg = new HgRepositoryRestData();
        hg.hg.location = "https://hg/r";
        hg.hg.auth = new KeyAuthenticationRestData();
        hg.hg.auth.authType = "password";
        hg.hg.auth.password = "secret";
        RepositoryRestData hgBack = roundTrip(hg, RepositoryData.Type.HG);
        assertEquals("password", hgBack.hg.auth.authType);
        assertEquals("secret", hgBack.hg.auth.password);

        RepositoryRestData p4 = repo("p4");
        p4.p4 = new P4RepositoryRestData().auth(BasicAuthenticationRestData.create("u", null));
        p4.p4.host = "perforce";
        p4.p4.port = 1666;
        p4.p4.path = "//depot/r/...";
        p4.p4.skipLabels = true;
        RepositoryRestData p4Back = roundTrip(p4, RepositoryData.Type.PERFORCE);
        assertEquals("perforce", p4Back.p4.host);
        assertEquals(Integer.valueOf(1666), p4Back.p4.port);
        assertEquals("u", p4Back.p4.auth.username);
        assertEquals(Boolean.TRUE, p4Back.p4.skipLabels);
    }

    @Test
    public void badValuesAreRefused() {
        fails(() -> toHost.from(repo("bzr")), "Unsupported repository type: bzr");

        RepositoryRestData git = repo("git");
        try {
            toHost.from(git);
            fail("a missing block");
        } catch (NullPointerException expected) {
        }
        git.git = new GitRepositoryRestData();
        git.git.location = "ssh://host/r.git";
        git.git.auth = new KeyAuthenticationRestData();
        fails(() -> toHost.from(git), "auth.authType is not defined");
        git.git.auth = null;
        git.git.renameDetection = "fuzzy";
        fails(() -> toHost.from(git), "Unknown rename detection value: fuzzy. Possible values: [none, renames, copies]");

        RepositoryRestData cvs = repo("cvs");
        cvs.cvs = new CvsRepositoryRestData();
        cvs.cvs.dir = "/cvsroot/r";
        cvs.cvs.charset = "no such charset";
        fails(() -> toHost.from(cvs), "no such charset");
        RepositoryRestData svn = repo("svn");
        svn.svn = new SvnRepositoryRestData();
        svn.svn.url = "https://svn/r";
        svn.svn.charset = "x-unknown";
        fails(() -> toHost.from(svn), "x-unknown");
        svn.svn.charset = null;
        svn.svn.initialImport = "some";
        fails(() -> toHost.from(svn), "Unknown initial import mode: some. Possible values: [none, full]");
    }

    @Test
    public void anUnhandledRepositoryBecomesAnErrorEntry() {
        RepositoryData odd = new RepositoryData("odd", "Odd") {
            @Override
            public Type getType() {
                return Type.CVS;
            }
        };
        try {
            toRest.from(odd);
            fail("unhandled type");
        } catch (BadRequestException expected) {
            assertEquals(400, expected.getResponse().getStatus());
        }
        RepositoryRestData error = toRest.fromSafe(odd);
        assertTrue(error instanceof ErrorRepositoryRestData);
        assertEquals("odd", error.name);
        assertEquals("cvs", error.type);
        assertTrue(((ErrorRepositoryRestData) error).error.startsWith("Unhandled repository type"));
    }
}

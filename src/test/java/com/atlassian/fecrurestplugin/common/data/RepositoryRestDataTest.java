/*
 * Unit tests for the repository REST data objects: required fields on create, partial checks on
 * update, merging an update into the nested per-type block, and stripping credentials. Each test
 * builds objects by assigning public fields one at a time and then calls the method under test.
 * Failures are checked by exact message, so a reworded message breaks these tests. Several tests
 * fix one field and then check again, which pins down the order in which fields are checked.
 */
package com.atlassian.fecrurestplugin.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class RepositoryRestDataTest {

    /**
     * Passes only when check throws IllegalArgumentException with exactly message. If check
     * returns normally, fail throws an AssertionError, which this catch does not take, so the test
     * fails. Any other exception type propagates and errors the test.
     */
    static void fails(Runnable check, String message) {
        try {
            check.run();
            fail("expected: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * The name "r" lets the git case check that validateOnCreate fills displayName from name,
     * since the test never sets displayName itself.
     */
    static RepositoryRestData repo(String type) {
        RepositoryRestData data = new RepositoryRestData();
        data.type = type;
        data.name = "r";
        return data;
    }

    /**
     * Either argument may be null, which the update test uses to reach the missing-regex check.
     */
    static SymbolicRuleRestData rule(String regex, String name) {
        SymbolicRuleRestData rule = new SymbolicRuleRestData();
        rule.regex = regex;
        rule.name = name;
        return rule;
    }

    @Test
    public void validateOnCreateRequiresWhatEachTypeNeeds() {
        // A fresh type-specific object with nothing set is expected to fail on its first required
        // field, with the type as the message prefix.
        fails(new CvsRepositoryRestData()::validateOnCreate, "cvs.dir not set");
        fails(new SvnRepositoryRestData()::validateOnCreate, "svn.url not set");
        fails(new HgRepositoryRestData()::validateOnCreate, "hg.location not set");
        // Perforce needs more than one field. Host is checked first, and with host and path set
        // the expected complaint moves on to port.
        P4RepositoryRestData p4 = new P4RepositoryRestData();
        fails(p4::validateOnCreate, "p4.host not set");
        p4.host = "perforce";
        p4.path = "//depot/...";
        fails(p4::validateOnCreate, "p4.port not set");
        // 1666 is within 0..65535, so this create passes with host, path and port set.
        p4.port = 1666;
        p4.validateOnCreate();

        // Git is validated through the outer object with type "git" rather than on its own nested
        // object.
        RepositoryRestData git = repo("git");
        git.git = new GitRepositoryRestData();
        fails(git::validateOnCreate, "git.location not set");
        git.git.location = "ssh://host/r.git";
        git.validateOnCreate();
        assertEquals("r", git.displayName);
    }

    @Test
    public void validateOnUpdateChecksOnlyTheValuesGiven() {
        // On update, unset (null) fields mean "leave as is", so empty objects of every type pass.
        new CvsRepositoryRestData().validateOnUpdate();
        new SvnRepositoryRestData().validateOnUpdate();
        new P4RepositoryRestData().validateOnUpdate();

        CvsRepositoryRestData cvs = new CvsRepositoryRestData();
        // A blank string counts as empty, not as a value.
        cvs.dir = " ";
        fails(cvs::validateOnUpdate, "cvs.dir can not be empty");
        SvnRepositoryRestData svn = new SvnRepositoryRestData();
        svn.blockSize = 0;
        fails(svn::validateOnUpdate, "svn.blockSize must be positive: 0");
        // blockSize is made valid so that the next failure comes from the nested trunk rules,
        // which shows rule lists are validated too.
        svn.blockSize = 10;
        svn.trunks = Collections.singletonList(rule(null, "trunk"));
        fails(svn::validateOnUpdate, "symbolic rule regex not set");
        P4RepositoryRestData p4 = new P4RepositoryRestData();
        // 70000 is over the 65535 port maximum named in the message.
        p4.port = 70000;
        fails(p4::validateOnUpdate, "p4.port out of range: 70000 (max: 65535)");
        HgRepositoryRestData hg = new HgRepositoryRestData();
        hg.auth = new KeyAuthenticationRestData();
        hg.auth.authType = "token";
        fails(hg::validateOnUpdate, "auth.authType must be password or key: token");

        // For the outer object an empty location is rejected on update, while a null one would be
        // skipped.
        RepositoryRestData update = new RepositoryRestData();
        update.git = new GitRepositoryRestData();
        update.git.location = "";
        fails(update::validateOnUpdate, "git.location can not be empty");
    }

    @Test
    public void mergeCopiesOnlyTheNestedFieldsGiven() {
        RepositoryRestData git = repo("git");
        git.git = new GitRepositoryRestData();
        git.git.location = "ssh://host/r.git";
        git.git.blockSize = 10;
        git.git.auth = new KeyAuthenticationRestData();
        git.git.auth.authType = "password";
        git.git.auth.password = "secret";
        RepositoryRestData update = new RepositoryRestData();
        update.git = new GitRepositoryRestData();
        update.git.blockSize = 20;
        update.git.auth = new KeyAuthenticationRestData();
        update.git.auth.authType = "key";
        // Merge works field by field. Location (null in the update) keeps its old value and
        // blockSize 10 becomes 20. The auth block is merged, not replaced, so authType becomes
        // "key" while the old password survives.
        git.merge(update);
        assertEquals("ssh://host/r.git", git.git.location);
        assertEquals(Integer.valueOf(20), git.git.blockSize);
        assertEquals("key", git.git.auth.authType);
        assertEquals("secret", git.git.auth.password);

        RepositoryRestData svn = repo("svn");
        svn.svn = new SvnRepositoryRestData().auth(BasicAuthenticationRestData.create("u", "p"));
        svn.svn.trunks = Collections.singletonList(rule("trunk", "trunk"));
        RepositoryRestData svnUpdate = new RepositoryRestData();
        // A null username in the update keeps "u", while the password "q" replaces "p".
        svnUpdate.svn = new SvnRepositoryRestData().auth(BasicAuthenticationRestData.create(null, "q"));
        svnUpdate.svn.tags = Collections.singletonList(rule("tags/([^/]+)", "${1}"));
        // Adding tags leaves the existing trunks list in place.
        svn.merge(svnUpdate);
        assertEquals("u", svn.svn.auth.username);
        assertEquals("q", svn.svn.auth.password);
        assertEquals("trunk", svn.svn.trunks.get(0).regex);
        assertEquals("${1}", svn.svn.tags.get(0).name);

        // This repo has no p4 block at all. After the merge, p4.p4 is read without a null check,
        // so merge is expected to create the block from the update's, with only port set.
        RepositoryRestData p4 = repo("p4");
        RepositoryRestData p4Update = new RepositoryRestData();
        p4Update.p4 = new P4RepositoryRestData();
        p4Update.p4.port = 1666;
        p4.merge(p4Update);
        assertEquals(Integer.valueOf(1666), p4.p4.port);
        assertNull(p4.p4.host);
    }

    @Test
    public void removeCredentialsClearsSecretsButKeepsThePublicKey() {
        RepositoryRestData git = repo("git");
        git.git = new GitRepositoryRestData();
        git.git.auth = new KeyAuthenticationRestData();
        git.git.auth.password = "secret";
        git.git.auth.privateKey = "private";
        git.git.auth.publicKey = "ssh-rsa AAAA";
        git.removeCredentials();
        assertNull(git.git.auth.password);
        assertNull(git.git.auth.privateKey);
        assertEquals("ssh-rsa AAAA", git.git.auth.publicKey);

        RepositoryRestData p4 = repo("p4");
        p4.p4 = new P4RepositoryRestData().auth(BasicAuthenticationRestData.create("u", "p"));
        // For basic auth only the password is cleared, and the username stays.
        p4.removeCredentials();
        assertEquals("u", p4.p4.auth.username);
        assertNull(p4.p4.auth.password);

        // An error entry carries no nested block, and removeCredentials must still return without
        // throwing.
        new ErrorRepositoryRestData("broken", new IllegalStateException()).removeCredentials();
    }
}

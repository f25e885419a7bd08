/*
 * Turns a RepositoryRestData into the platform RepositoryData subclass for its type. from
 * delegates to create, which picks a per-type builder by the type text, and then applies the
 * description, storeDiff and enabled values shared by every type. Each builder passes the name,
 * the display name and the type's location fields to a constructor, then calls a setter only for
 * each value the REST object supplies; values not supplied stay as the constructed object has
 * them. Git and hg credentials go through an AuthenticationDataConverter built from the
 * SshKeyService given to the constructor, while p4 and svn copy username and password directly. An
 * unknown type, a missing authType, an unknown rename detection value or a bad charset name ends
 * in an exception.
 */
package com.atlassian.fecrurestplugin.common.data.converter;

import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecrurestplugin.common.data.RepositoryRestData;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class RepositoryDataConverter {

    private final AuthenticationDataConverter authenticationDataConverter;

    /**
     * One authentication converter per instance, reused for every git and hg conversion.
     */
    public RepositoryDataConverter(SshKeyService sshKeyService) {
        authenticationDataConverter = new AuthenticationDataConverter(sshKeyService);
    }

    /**
     * The builders read the type's sub-object without a null check, so it must be present;
     * RepositoryRestData.validateOnCreate checks that combination.
     */
    public RepositoryData from(final RepositoryRestData repositoryRestData) {
        final RepositoryData repositoryData = create(repositoryRestData);
        if (repositoryRestData.isDescriptionSet()) {
            repositoryData.setDescription(repositoryRestData.description);
        }
        if (repositoryRestData.isStoreDiffSet()) {
            repositoryData.setStoreDiff(repositoryRestData.storeDiff);
        }
        if (repositoryRestData.isEnabledSet()) {
            repositoryData.setEnabled(repositoryRestData.enabled);
        }
        return repositoryData;
    }

    /**
     * Tests type in the order cvs, git, p4, svn, hg, and type must be non-null because each test
     * trims it. Type "bzr" matches none of them and ends with "Unsupported repository type: bzr".
     */
    private RepositoryData create(final RepositoryRestData repositoryRestData) {
        if (repositoryRestData.isCvs()) {
            return cvsFrom(repositoryRestData);
        } else if (repositoryRestData.isGit()) {
            return gitFrom(repositoryRestData);
        } else if (repositoryRestData.isP4()) {
            return p4From(repositoryRestData);
        } else if (repositoryRestData.isSvn()) {
            return svnFrom(repositoryRestData);
        } else if (repositoryRestData.isHg()) {
            return hgFrom(repositoryRestData);
        }
        throw new IllegalArgumentException("Unsupported repository type: " + repositoryRestData.type);
    }

    private CvsRepositoryData cvsFrom(final RepositoryRestData repositoryRestData) {
        // The cvs sub-object must be non-null, because its dir is read here.
        final CvsRepositoryData cvsRepositoryData = new CvsRepositoryData(
                repositoryRestData.name,
                repositoryRestData.displayName,
                repositoryRestData.cvs.dir);
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
        // IllegalArgumentException subclasses, for a bad or unknown name.
        if (repositoryRestData.cvs.isCharsetSet()) {
            cvsRepositoryData.setCharset(Charset.forName(repositoryRestData.cvs.charset));
        }
        return cvsRepositoryData;
    }

    private GitRepositoryData gitFrom(final RepositoryRestData repositoryRestData) {
        final GitRepositoryData gitRepositoryData = new GitRepositoryData(
                repositoryRestData.name,
                repositoryRestData.displayName,
                repositoryRestData.git.location);

        if (repositoryRestData.git.isPathSet()) {
            gitRepositoryData.setPath(repositoryRestData.git.path);
        }
        // The auth block is checked here so that one without an authType fails with a clear
        // message before the authentication converter sees it. The repository name is passed to
        // that converter together with the auth data.
        if (repositoryRestData.git.isAuthSet()) {
            //authType required:
            if (!repositoryRestData.git.auth.isAuthTypeSet()) {
                throw new IllegalArgumentException("auth.authType is not defined");
            }
            gitRepositoryData.setAuthentication(
                    authenticationDataConverter.from(repositoryRestData.git.auth, repositoryRestData.name));
        }
        if (repositoryRestData.git.isBlockSizeSet()) {
            gitRepositoryData.setBlockSize(repositoryRestData.git.blockSize);
        }
        if (repositoryRestData.git.isCommandTimeoutSet()) {
            gitRepositoryData.setCommandTimeout(repositoryRestData.git.commandTimeout);
        }
        if (repositoryRestData.git.isRenameDetectionSet()) {
            // fromString's null result for unrecognised text becomes an absent Optional, which
            // selects the error branch below.
            final Optional<GitRepositoryDetails.RenameDetection> renameDetection =
                    Optional.fromNullable(GitRepositoryDetails.RenameDetection.fromString(repositoryRestData.git.renameDetection));

            if (renameDetection.isPresent()) {
                gitRepositoryData.setRenameOption(renameDetection.get().renameOption);
            } else {
                // Builds the error hint from every RenameDetection constant name in lower case,
                // joined in the bracketed, comma-separated form of a list.
                String possibleValues = Iterables.transform(Arrays.asList(GitRepositoryDetails.RenameDetection.values()),
                        new Function<GitRepositoryDetails.RenameDetection, String>() {
                            @Override
                            public String apply(final GitRepositoryDetails.RenameDetection renameDetection) {
                                return renameDetection.name().toLowerCase();
                            }
                        }).toString();

                throw new IllegalArgumentException(String.format("Unknown rename detection value: %s. Possible values: %s",
                        repositoryRestData.git.renameDetection, possibleValues));
            }
        }
        return gitRepositoryData;
    }

    private HgRepositoryData hgFrom(final RepositoryRestData repositoryRestData) {

        final HgRepositoryData hgRepositoryData = new HgRepositoryData(
                repositoryRestData.name,
                repositoryRestData.displayName,
                repositoryRestData.hg.location);

        // Same rule as git: an auth block without authType is refused before conversion.
        if (repositoryRestData.hg.isAuthSet()) {
            //authType required:
            if (!repositoryRestData.hg.auth.isAuthTypeSet()) {
                throw new IllegalArgumentException("auth.authType is not defined");
            }
            hgRepositoryData.setAuthentication(
                    authenticationDataConverter.from(repositoryRestData.hg.auth, repositoryRestData.name));
        }
        if (repositoryRestData.hg.isBlockSizeSet()) {
            hgRepositoryData.setBlockSize(repositoryRestData.hg.blockSize);
        }
        if (repositoryRestData.hg.isCommandTimeoutSet()) {
            hgRepositoryData.setCommandTimeout(repositoryRestData.hg.commandTimeout);
        }
        return hgRepositoryData;
    }

    private P4RepositoryData p4From(final RepositoryRestData repositoryRestData) {
        final P4RepositoryData p4RepositoryData = new P4RepositoryData(
                repositoryRestData.name,
                repositoryRestData.displayName,
                repositoryRestData.p4.host,
                repositoryRestData.p4.path);

        // Unlike git and hg, no authType is needed. Username and password are each copied only
        // when supplied, so an auth block holding only a password leaves the username as
        // constructed.
        if (repositoryRestData.p4.isAuthSet()) {
            if (repositoryRestData.p4.auth.isUsernameSet()) {
                p4RepositoryData.setUsername(repositoryRestData.p4.auth.username);
            }
            if (repositoryRestData.p4.auth.isPasswordSet()) {
                p4RepositoryData.setPassword(repositoryRestData.p4.auth.password);
            }
        }
        if (repositoryRestData.p4.isBlockSizeSet()) {
            p4RepositoryData.setBlockSize(repositoryRestData.p4.blockSize);
        }
        if (repositoryRestData.p4.isCaseSensitiveSet()) {
            p4RepositoryData.setCaseSensitive(repositoryRestData.p4.caseSensitive);
        }
        if (repositoryRestData.p4.isDisableMultiplePrintSet()) {
            p4RepositoryData.setDisableMutli(repositoryRestData.p4.disableMultiplePrint);
        }
        if (repositoryRestData.p4.isCharsetSet()) {
            p4RepositoryData.setCharset(Charset.forName(repositoryRestData.p4.charset));
        }
        if (repositoryRestData.p4.isCommandTimeoutSet()) {
            p4RepositoryData.setCommandTimeout(repositoryRestData.p4.commandTimeout);
        }
        if (repositoryRestData.p4.isConnectionsPerSecondSet()) {
            p4RepositoryData.setConnectionsPerSecond(repositoryRestData.p4.connectionsPerSecond);
        }
        if (repositoryRestData.p4.isFilelogLimitSet()) {
            p4RepositoryData.setFileLogLimit(repositoryRestData.p4.filelogLimit);
        }
        if (repositoryRestData.p4.isInitialImportSet()) {
            // Passed through unchanged, while svn's initialImport text is first converted with
            // ImportMode.fromString.
            p4RepositoryData.setInitialImport(repositoryRestData.p4.initialImport);
        }
        if (repositoryRestData.p4.isPortSet()) {
            p4RepositoryData.setPort(repositoryRestData.p4.port);
        }
        if (repositoryRestData.p4.isSkipLabelsSet()) {
            p4RepositoryData.setSkipLabels(repositoryRestData.p4.skipLabels);
        }
        if (repositoryRestData.p4.isStartRevisionSet()) {
            p4RepositoryData.setStartRevision(repositoryRestData.p4.startRevision);
        }
        if (repositoryRestData.p4.isUnicodeServerSet()) {
            p4RepositoryData.setUnicode(repositoryRestData.p4.unicodeServer);
        }
        return p4RepositoryData;
    }

    private SvnRepositoryData svnFrom(final RepositoryRestData repositoryRestData) {
        final SvnRepositoryData svnRepositoryData = new SvnRepositoryData(
                repositoryRestData.name,
                repositoryRestData.displayName,
                repositoryRestData.svn.url);

        //path -> path
        if (repositoryRestData.svn.isPathSet()) {
            svnRepositoryData.setPath(repositoryRestData.svn.path);
        }
        //auth.username -> username
        //auth.password -> password
        if (repositoryRestData.svn.isAuthSet()) {
            // Unlike p4, both values are copied whenever the auth block exists.
            svnRepositoryData.setUsername(repositoryRestData.svn.auth.username); //can be null
            svnRepositoryData.setPassword(repositoryRestData.svn.auth.password); //can be null
        }
        //blockSize -> blockSize
        if (repositoryRestData.svn.isBlockSizeSet()) {
            svnRepositoryData.setBlockSize(repositoryRestData.svn.blockSize);
        }
        //commandTimeout -> commandTimeout
        if (repositoryRestData.svn.isCommandTimeoutSet()) {
            svnRepositoryData.setCommandTimeout(repositoryRestData.svn.commandTimeout);
        }
        //connectionsPerSecond -> connectionsPerSecond
        if (repositoryRestData.svn.isConnectionsPerSecondSet()) {
            svnRepositoryData.setConnectionsPerSecond(repositoryRestData.svn.connectionsPerSecond);
        }
        //charset -> charset
        if (repositoryRestData.svn.isCharsetSet()) {
            svnRepositoryData.setCharset(Charset.forName(repositoryRestData.svn.charset));
        }
        //accessCode -> accessCode
        if (repositoryRestData.svn.isAccessCodeSet()) {
            svnRepositoryData.setAccessCode(repositoryRestData.svn.accessCode);
        }
        //startRevision -> startRevision
        if (repositoryRestData.svn.isStartRevisionSet()) {
            svnRepositoryData.setStartRevision(repositoryRestData.svn.startRevision);
        }
        //initialImport -> initialImport
        if (repositoryRestData.svn.isInitialImportSet()) {
            svnRepositoryData.setInitialImport(ImportMode.fromString(repositoryRestData.svn.initialImport));
        }
        //followBase -> followBase
        if (repositoryRestData.svn.isFollowBaseSet()) {
            svnRepositoryData.setFollowBase(repositoryRestData.svn.followBase);
        }
        //usingBuiltinSymbolicRules -> usingInbuiltSymbolicRules
        if (repositoryRestData.svn.isUsingBuiltinSymbolicRulesSet()) {
            svnRepositoryData.setUsingInbuiltSymbolicRules(repositoryRestData.svn.usingBuiltinSymbolicRules);
        }
        //trunks
        if (repositoryRestData.svn.isTrunksSet()) {
            // Lists.transform returns a lazy view backed by the REST list, so each rule is
            // converted by SymbolicRuleRestDataToSymbolicRule when it is read, and later changes
            // to the REST list show through. The same holds for branches and tags below.
            svnRepositoryData.setTrunks(Lists.transform(repositoryRestData.svn.trunks, new SymbolicRuleRestDataToSymbolicRule()));
        }
        //branches
        if (repositoryRestData.svn.isBranchesSet()) {
            svnRepositoryData.setBranches(Lists.transform(repositoryRestData.svn.branches, new SymbolicRuleRestDataToSymbolicRule()));
        }
        //tags
        if (repositoryRestData.svn.isTagsSet()) {
            svnRepositoryData.setTags(Lists.transform(repositoryRestData.svn.tags, new SymbolicRuleRestDataToSymbolicRule()));
        }
        return svnRepositoryData;
    }

}

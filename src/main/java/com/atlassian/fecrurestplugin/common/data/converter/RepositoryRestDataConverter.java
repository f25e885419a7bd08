/*
 * Converts repository settings from the admin SPI into REST data objects for the public API. from
 * fills the fields common to every repository through create, then checks the concrete type and
 * calls the matching private from overload, which fills one type-specific section. For Git and Hg
 * it then calls setPublicKey, which asks the injected SshKeyService for the public key when key
 * authentication is configured. fromSafe wraps from and, instead of throwing, returns an
 * ErrorRepositoryRestData that carries the name and type where they can still be read.
 */
package com.atlassian.fecrurestplugin.common.data.converter;

import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecrurestplugin.common.data.BasicAuthenticationRestData;
import com.atlassian.fecrurestplugin.common.data.CvsRepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.ErrorRepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.GitRepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.HgRepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.KeyAuthenticationRestData;
import com.atlassian.fecrurestplugin.common.data.P4RepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.RepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.SvnRepositoryRestData;
import com.atlassian.fecrurestplugin.util.BadRequestException;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HasAuthenticationData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;

/**
 * A utility class for converting between RepositoryData and RepositoryRestData objects.
 */
public final class RepositoryRestDataConverter {

    /**
     * Read only by setPublicKey, so only the Git and Hg conversions depend on it.
     */
    private final SshKeyService sshKeyService;

    public RepositoryRestDataConverter(SshKeyService sshKeyService) {
        this.sshKeyService = sshKeyService;
    }

    /**
     * Converts from RepositoryData to RepositoryRestData in a safe way, e.g. different repos supports different actions.
     * In case of any exception during coversion it returns an ErrorRepositoryRestData
     */
    public RepositoryRestData fromSafe(RepositoryData repository) {
        try {
            // Every failure inside from is caught here, including BadRequestException for
            // unhandled types and exceptions rethrown by setPublicKey.
            return from(repository);
        } catch (Exception e) {
            Logs.APP_LOG.warn("Error when converting repositoryData to repositoryRestData: " + e.getMessage(), e);

            // The message and the exception itself are kept so that the REST response can report
            // why conversion failed.
            ErrorRepositoryRestData errorRep = new ErrorRepositoryRestData(e.getMessage(), e);

            //just to be sure that partially filled object gives some details about the repository
            try {
                // Name is set before type, so if getType throws, the error object still carries
                // the name; if getName throws, neither field is set.
                errorRep.name = repository.getName();
                errorRep.type = repository.getType().name;
            } catch (Exception e1) {
                //ignore the exception at this point
            }

            return errorRep;
        }
    }

    /**
     * Converts from the server-side RepositoryData objects to a nicer RepositoryRestData structure for public API consumption.
     */
    public RepositoryRestData from(RepositoryData repository) throws RuntimeException {
        // The common fields are filled first; each branch below then sets exactly one of cvs, svn,
        // git, hg or p4 and leaves the others unset.
        final RepositoryRestData data = create(repository);

        // The checks run in this order and the first match wins, so an object that implemented
        // more than one of these interfaces would be converted only as the first one listed.
        if (repository instanceof CvsRepositoryData) {
            data.cvs = from((CvsRepositoryData) repository);
        } else if (repository instanceof SvnRepositoryData) {
            data.svn = from((SvnRepositoryData) repository);
        } else if (repository instanceof GitRepositoryData) {
            data.git = from((GitRepositoryData) repository);
            // Runs after from because it writes into the auth object that from just built; a null
            // auth is handled inside setPublicKey.
            setPublicKey((GitRepositoryData) repository, data.git.auth);
        } else if (repository instanceof HgRepositoryData) {
            data.hg = from((HgRepositoryData) repository);
            setPublicKey((HgRepositoryData) repository, data.hg.auth);
        } else if (repository instanceof P4RepositoryData) {
            data.p4 = from((P4RepositoryData) repository);
        } else {
            // Reaching here means the object matched none of the five types; fromSafe turns this
            // exception into an error result.
            throw new BadRequestException(String.format("Unhandled repository type: %s. Repository not fully converted.", repository.getType()));
        }

        return data;
    }

    /**
     * The intersection bound guarantees that both getName and getAuthentication are available on
     * the argument.
     */
    private <T extends RepositoryData & HasAuthenticationData> void setPublicKey(
            T repositoryDataWithAuthentication, KeyAuthenticationRestData authRestData) {
        // The lookup is skipped unless the auth type is set and equals "key" exactly, with
        // case-sensitive matching.
        if ((authRestData == null) ||
                !authRestData.isAuthTypeSet() ||
                !(authRestData.authType.equals("key"))) {
            return;
        }

        try {
            // Falls back to the repository name when no key name is configured; for example, a
            // repository named proj with a null key name is looked up under "proj".
            final String keyName =
                    Optional.fromNullable(repositoryDataWithAuthentication.getAuthentication().getKeyName())
                            .or(repositoryDataWithAuthentication.getName());

            // An empty name is never looked up, and when the service has no key under that name,
            // publicKey keeps whatever value it already had.
            if (!Strings.isNullOrEmpty(keyName) && this.sshKeyService.hasPublicKey(keyName)) {
                authRestData.publicKey = this.sshKeyService.getPublicKeyContents(keyName);
            }
        } catch (IOException e) {
            // Throwables.propagate wraps the checked IOException in an unchecked exception, which
            // lets from declare only RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private RepositoryRestData create(RepositoryData repository) {
        final RepositoryRestData data = new RepositoryRestData();

        // Stores the type's name field rather than the type object itself.
        data.type = repository.getType().name;
        data.name = repository.getName();
        data.displayName = repository.getDisplayName();
        data.description = repository.getDescription();
        data.enabled = repository.getEnabled();
        data.storeDiff = repository.isStoreDiff();

        return data;
    }

    private CvsRepositoryRestData from(CvsRepositoryData repository) {
        final CvsRepositoryRestData data = new CvsRepositoryRestData();

        data.dir = repository.getDirectory();

        // A null charset leaves data.charset unset instead of causing an error.
        if (repository.getCharset() != null) {
            data.charset = repository.getCharset().name();
        }

        return data;
    }

    private GitRepositoryRestData from(GitRepositoryData repository) {
        final GitRepositoryRestData data = new GitRepositoryRestData();

        data.location = repository.getLocation();
        data.path = repository.getPath();
        // Whatever createFrom returns is stored as it is, and this auth object is later handed to
        // setPublicKey.
        data.auth = KeyAuthenticationRestData.createFrom(repository.getAuthentication());
        data.blockSize = repository.getBlockSize();
        data.commandTimeout = repository.getCommandTimeout();

        // The stored integer option is mapped to an enum constant; if fromInt yields null,
        // renameDetection stays unset, and otherwise it holds the constant's name in lower case.
        final Optional<GitRepositoryDetails.RenameDetection> detection = Optional
                .fromNullable(GitRepositoryDetails.RenameDetection.fromInt(repository.getRenameOption()));

        if (detection.isPresent()) {
            data.renameDetection = detection.get().name().toLowerCase();
        }

        return data;
    }

    private HgRepositoryRestData from(HgRepositoryData repository) {
        final HgRepositoryRestData data = new HgRepositoryRestData();

        data.location = repository.getLocation();
        data.auth = KeyAuthenticationRestData.createFrom(repository.getAuthentication());
        data.blockSize = repository.getBlockSize();
        data.commandTimeout = repository.getCommandTimeout();

        return data;
    }

    private P4RepositoryRestData from(P4RepositoryData repository) {
        final P4RepositoryRestData data = new P4RepositoryRestData();

        data.host = repository.getServer();
        data.path = repository.getPath();
        data.port = repository.getPort();
        // Username and password are combined into one basic-auth object and set through the auth
        // method rather than by assigning a field.
        data.auth(BasicAuthenticationRestData.create(repository.getUsername(), repository.getPassword()));
        data.blockSize = repository.getBlockSize();
        data.filelogLimit = repository.getFileLogLimit();
        data.commandTimeout = repository.getCommandTimeout();
        data.connectionsPerSecond = repository.getConnectionsPerSecond();

        if (repository.getCharset() != null) {
            data.charset = repository.getCharset().name();
        }

        data.unicodeServer = repository.isUnicode();
        data.skipLabels = repository.isSkipLabels();
        data.caseSensitive = repository.isCaseSensitive();
        // Copied as-is from isDisableMutli.
        data.disableMultiplePrint = repository.isDisableMutli();
        data.startRevision = repository.getStartRevision();
        data.initialImport = repository.isInitialImport();

        return data;
    }

    private SvnRepositoryRestData from(SvnRepositoryData repository) {
        final SvnRepositoryRestData data = new SvnRepositoryRestData();

        data.url = repository.getUrl();
        data.path = repository.getPath();
        data.auth(BasicAuthenticationRestData.create(repository.getUsername(), repository.getPassword()));
        data.blockSize = repository.getBlockSize();
        data.commandTimeout = repository.getCommandTimeout();
        data.connectionsPerSecond = repository.getConnectionsPerSecond();

        if (repository.getCharset() != null) {
            data.charset = repository.getCharset().name();
        }

        // The access code is copied as given.
        data.accessCode = repository.getAccessCode();
        data.startRevision = repository.getStartRevision();

        // Only the key of the initial-import setting is exposed, and nothing is set when the
        // setting is null.
        if (repository.getInitialImport() != null) {
            data.initialImport = repository.getInitialImport().getKey();
        }

        data.followBase = repository.isFollowBase();
        data.usingBuiltinSymbolicRules = repository.isUsingInbuiltSymbolicRules();

        // A null or empty rule collection leaves the field unset rather than producing an empty
        // list.
        if (repository.getTrunks() != null && !repository.getTrunks().isEmpty()) {
            // The rules are copied into a new ArrayList, and Lists.transform returns a lazy view
            // over that copy, so each rule is converted to its REST form whenever the view is
            // read.
            data.trunks = Lists.transform(Lists.newArrayList(repository.getTrunks()),
                    new SymbolicRuleToSymbolicRuleRestData());
        }

        // Branches use the same rule as trunks: they are set only when present and non-empty.
        if (repository.getBranches() != null && !repository.getBranches().isEmpty()) {
            data.branches = Lists.transform(Lists.newArrayList(repository.getBranches()),
                    new SymbolicRuleToSymbolicRuleRestData());
        }

        // Tags follow the same null-or-empty check as trunks and branches.
        if (repository.getTags() != null && !repository.getTags().isEmpty()) {
            data.tags = Lists.transform(Lists.newArrayList(repository.getTags()),
                    new SymbolicRuleToSymbolicRuleRestData());
        }

        return data;
    }
}

package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecrurestplugin.common.data.BasicRepositoryData;
import com.atlassian.fecrurestplugin.fisheye.data.RepositoryIndexingData;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.fecrurestplugin.util.AdminTokenInterceptor;
import com.atlassian.fecrurestplugin.util.ConflictException;
import com.atlassian.fecrurestplugin.util.ErrorBody;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.fisheye.spi.admin.services.CvsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exposes REST administration services for repositories.
 */
@Path("/rest-service-fecru/admin/repositories-v1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class RepositoryAdminResource
{
    /**
     * Admin commands
     */

    public static final String ENABLE                         = "enable";
    /**
     * Command names used as the last path segment after the repository name. For example, START
     * maps to "{repository}/start".
     */
    public static final String DISABLE                        = "disable";
    public static final String START                          = "start";
    public static final String STOP                           = "stop";

    public static final String SCAN                           = "scan";
    public static final String REINDEX_SEARCH                 = "reindex-search";
    public static final String REINDEX_SOURCE                 = "reindex-source";
    public static final String REINDEX_REVIEWS                = "reindex-reviews";
    public static final String REINDEX_LINECOUNT              = "reindex-linecount";
    public static final String REINDEX_CHANGESET_DISCUSSIONS  = "reindex-discussions";
    public static final String SCAN_CVS                       = "scan-cvs";
    public static final String RESCAN_METADATA                = "rescan-metadata";


    private static final String REPO_PARAM = "repository";
    /**
     * The trailing slash is part of the template. Command paths are built by plain concatenation,
     * e.g. REPO_PATH_PARAM + SCAN gives "{repository}/scan", and DELETE uses the bare
     * "{repository}/".
     */
    private static final String REPO_PATH_PARAM = "{" + REPO_PARAM + "}/";



    /**
     * This resource is a Jersey singleton, so these collaborators are shared by all concurrent
     * requests and are never reassigned after construction.
     */
    private final RepositoryAdminService repoAdminService;
    private final RepositoryManager repositoryManager;


    @Autowired
    public RepositoryAdminResource(RepositoryAdminService repoAdminService, RepositoryManager repositoryManager)
    {
        this.repoAdminService = repoAdminService;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Resource that starts an existing repository.
     *
     * @param repositoryName the repository name
     * @return the status of the indexing process for the given repository
     * @throws RepositoryConfigException if an error occurs when starting the repository.
     * @throws ConflictException if the repository cannot be started in its current state
     */
    @POST
    @Path(REPO_PATH_PARAM + START)
    @Deprecated
    public Response startRepository(@PathParam(REPO_PARAM) String repositoryName) throws RepositoryConfigException
    {
        // The same pattern is used by every lifecycle command. The service signals a state that
        // does not allow the action with IllegalStateException, and it is turned into a
        // ConflictException. RepositoryConfigException is not caught and propagates to the caller.
        try
        {
            Logs.APP_LOG.debug(String.format("Start triggered for repository %s", repositoryName));
            repoAdminService.start(repositoryName);
            return buildOkResponse(repositoryName);
        }
        catch (IllegalStateException e)
        {
            throw new ConflictException(e);
        }
    }

    /**
     * Enables a repository.
     *
     * @param repositoryName the repository name
     * @return the status of the indexing process
     * @throws RepositoryConfigException if an update to the repository configuration fails.
     * @throws ConflictException if the repository cannot be enabled in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + ENABLE)
    @Deprecated
    public Response enableRepository(@PathParam(REPO_PARAM) String repositoryName) throws RepositoryConfigException
    {
        try
        {
            Logs.APP_LOG.debug(String.format("Enable triggered for repository %s", repositoryName));
            repoAdminService.enable(repositoryName);
            return buildOkResponse(repositoryName);
        }
        catch (IllegalStateException e)
        {
            throw new ConflictException(e);
        }
    }

    /**
     * Disables a repository.
     *
     * @param repositoryName the repository name
     * @return the status of the indexing process
     * @throws RepositoryConfigException if an update to the repository configuration fails.
     * @throws ConflictException if the repository cannot be disabled in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + DISABLE)
    @Deprecated
    public Response disableRepository(@PathParam(REPO_PARAM) String repositoryName) throws RepositoryConfigException
    {
        try
        {
            Logs.APP_LOG.debug(String.format("Disable triggered for repository %s", repositoryName));
            repoAdminService.disable(repositoryName);
            return buildOkResponse(repositoryName);
        }
        catch (IllegalStateException e)
        {
            throw new ConflictException(e);
        }
    }

    /**
     * Deletes a repository.
     *
     * @param repositoryName the repository name
     * @return 200 OK response with an empty array
     * @throws RepositoryConfigException if an update to the repository configuration fails.
     * @throws ConflictException if the repository cannot be deleted in its current state.
     */
    @DELETE
    @Path(REPO_PATH_PARAM)
    @Deprecated
    public Response deleteRepository(@PathParam(REPO_PARAM) String repositoryName) throws RepositoryConfigException
    {
        try
        {
            Logs.APP_LOG.debug(String.format("Delete triggered for repository %s", repositoryName));
            repoAdminService.delete(repositoryName);
            // Delete answers with an empty JSON array instead of indexing data.
            return Response.ok(new String[0]).build();
        }
        catch (IllegalStateException e)
        {
            throw new ConflictException(e);
        }
    }

    /**
     * Adds a repository.
     *
     * @param basicRepositoryData - basic information about the repository
     * @return the status of the indexing process
     * @throws RepositoryConfigException if an update to the repository configuration fails.
     * @throws ConflictException if the repository cannot be created in the current state.
     */
    @POST
    @Deprecated
    public Response addRepository(final BasicRepositoryData basicRepositoryData) throws RepositoryConfigException
    {
        try
        {
            Logs.APP_LOG.debug(String.format("Add triggered for repository %s", basicRepositoryData));
            // The repository name is read from the built RepositoryData, not from the request
            // body, so the status lookup uses the name the service was given.
            final RepositoryData repositoryData = basicRepositoryData.createRepositoryData();
            repoAdminService.create(repositoryData);
            return buildOkResponse(repositoryData.getName());
        }
        catch (IllegalStateException e)
        {
            throw new ConflictException(e);
        }
    }

    /**
     * Resource that stops an existing repository.
     *
     * @param repositoryName the repository name
     * @return the status of the indexing process
     * @throws ConflictException if the repository cannot be stopped in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + STOP)
    @Deprecated
    public Response stopRepository(@PathParam(REPO_PARAM) String repositoryName)
    {
        try
        {
            Logs.APP_LOG.debug(String.format("Stop triggered for repository %s", repositoryName));
            repoAdminService.stop(repositoryName);
            return buildOkResponse(repositoryName);
        }
        catch (IllegalStateException e)
        {
            throw new ConflictException(e);
        }
    }

    /**
     * The repository handle and indexer are looked up again at response time. An unknown name
     * therefore ends in NotFoundException here, even after the command itself returned normally.
     */
    private Response buildOkResponse(String repositoryName)
    {
        return Response.ok(buildIndexingData(repositoryName)).build();
    }

    /**
     * Resource that triggers a scan of the named repository.
     *
     * @param repositoryName the repository name
     * @param synchronous should a scan be forced to run in the calling thread. default: "false"
     * @return 200 OK response with an empty array
     * @throws ConflictException if the repository is not running
     */
    @POST
    @Path(REPO_PATH_PARAM + SCAN)
    @InterceptorChain({AdminTokenInterceptor.class, AdminInterceptor.class})
    @AnonymousAllowed
    @Deprecated
    public Response scan(
        @PathParam(REPO_PARAM) String repositoryName,
        @QueryParam("synchronous") @DefaultValue( "false" ) boolean synchronous)
    {
        // The state check runs before any work, so a disabled or non-running repository gets a
        // conflict and no scan is queued.
        verifyRunning(repositoryName);

        try
        {
            Logs.APP_LOG.debug(String.format("Scan triggered for repository %s", repositoryName));

            RepositoryHandle repoHandle = getRepoHandle(repositoryName);
            // With synchronous=true the scan runs in the request thread, so the HTTP call does not
            // return until the scan ends. With the default false it only starts the scan.
            repoHandle.oneOffScan(synchronous);
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new ConflictException(e);
        }
        // Unlike the other commands, scan returns an empty array rather than indexing status.
        return Response.ok(new String[0]).build();
    }

    /**
     * Full re-indexing of the source data for this repository. By default clone is false.
     *
     * @param repositoryName the repository name
     * @param clone should changeset data be rechecked from the source repository rather than direct from the clone?
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running.
     */
    @POST
    @Path(REPO_PATH_PARAM + REINDEX_SOURCE)
    @Deprecated
    public Response reindexSource(
        @PathParam(REPO_PARAM) String repositoryName,
        @QueryParam("clone") @DefaultValue( "false" ) boolean clone)
    {
        // fullReindex can block while the repository stops. Both checked failures below become a
        // 500 with a plain message rather than a conflict. Only the timeout message says it was
        // waiting for the stop.
        verifyRunning(repositoryName);

        try
        {
            Logs.APP_LOG.debug(String.format("Full reindex triggered for repository %s", repositoryName));
            repoAdminService.fullReindex(repositoryName, clone);
        }
        catch (RepositoryConfigException e)
        {
            return Response.serverError().entity("Problem starting a full reindex on repository " + repositoryName).build();
        }
        catch (TimeoutException e)
        {
            return Response.serverError().entity(String.format("Timed out waiting for repository %s to stop", repositoryName)).build();
        }

        return buildOkResponse(repositoryName);
    }

    /**
     * Reindex the Crucible data of the repository: reviews and comments.
     *
     * @param repositoryName the repository name
     * @param synchronous should a scan be forced to run in the calling thread. default: "false"
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running or the reindex cannot be requested in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + REINDEX_REVIEWS)
    @Deprecated
    public Response doReviewRevisionReindex(
        @PathParam(REPO_PARAM) String repositoryName,
        @QueryParam("synchronous") @DefaultValue( "false" ) boolean synchronous)
    {
        verifyRunning(repositoryName);

        try
        {
            Logs.APP_LOG.debug(String.format("Reindex reviews triggered for repository %s", repositoryName));
            // The handle is resolved after verifyRunning, so an unknown repository name surfaces
            // as NotFoundException from getRepoHandle.
            RepositoryHandle repoHandle = getRepoHandle(repositoryName);
            repoHandle.requestCrucibleReindex(synchronous);
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new ConflictException(e);
        }

        return buildOkResponse(repositoryName);
    }

    /**
     * Refresh line counts for all files in the repo.
     *
     * @param repositoryName the repository name
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running or the reindex cannot be requested in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + REINDEX_LINECOUNT)
    @Deprecated
    public Response reindexLinecount(@PathParam(REPO_PARAM) String repositoryName)
    {
        verifyRunning(repositoryName);

        try
        {
            Logs.APP_LOG.debug(String.format("Reindex linecounts triggered for repository %s", repositoryName));
            RepositoryHandle repoHandle = getRepoHandle(repositoryName);
            repoHandle.requestLinecountReindex();
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new ConflictException(e);
        }

        return buildOkResponse(repositoryName);
    }

    /**
     * Rebuild the search index for a repository.
     *
     * @param repositoryName the repository name
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running or the reindex cannot be requested in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + REINDEX_SEARCH)
    @Deprecated
    public Response rebuildSearchIndex(@PathParam(REPO_PARAM) String repositoryName)
    {
        verifyRunning(repositoryName);

        try
        {
            Logs.APP_LOG.debug(String.format("Reindex search triggered for repository %s", repositoryName));
            RepositoryHandle repoHandle = getRepoHandle(repositoryName);
            repoHandle.requestCrossRepositoryRescan(true);
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new ConflictException(e);
        }

        return buildOkResponse(repositoryName);
    }

    /**
     * Reindex all changeset-level comments.
     *
     * @param repositoryName the repository name
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running or the reindex cannot be requested in its current state.
     */
    @POST
    @Path(REPO_PATH_PARAM + REINDEX_CHANGESET_DISCUSSIONS)
    @Deprecated
    public Response reindexChangesetComments(@PathParam(REPO_PARAM) String repositoryName)
    {
        verifyRunning(repositoryName);

        try
        {
            Logs.APP_LOG.debug(String.format("Reindex changeset discussions requested for repository %s", repositoryName));
            RepositoryHandle rep = getRepoHandle(repositoryName);
            rep.requestChangesetCommentReindex();
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new ConflictException(e);
        }

        return buildOkResponse(repositoryName);
    }

    /**
     * Triggers a full scan of a CVS repository.
     *
     * @param repositoryName the repository name
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running or repositoryType is not CVS
     */
    @POST
    @Path(REPO_PATH_PARAM + SCAN_CVS)
    @Deprecated
    public Response scanCvs(@PathParam(REPO_PARAM) String repositoryName)
    {
        verifyRunning(repositoryName);
        // verifyRunning runs before the type check, so a stopped non-CVS repository reports the
        // running conflict first.
        verifyScmType(getRepoHandle(repositoryName), ScmType.CVS);

        Logs.APP_LOG.debug(String.format("CVS full scan triggered for repository %s", repositoryName));
        // The cast below relies on verifyScmType having confirmed a CVS repository. Removing or
        // reordering that check would risk a ClassCastException instead of a conflict.
        RepositoryIndexer indexer = repoAdminService.getIndexer(repositoryName);
        ((CvsRepositoryIndexer)indexer).startFullScan();

        return buildOkResponse(repositoryName);
    }

    /**
     * Rescans the metadata of a range of revisions.
     *
     * @param repositoryName the repository name
     * @param fromRevision from revision number
     * @param toRevision to revision number
     * @return status of repository indexing
     * @throws ConflictException if the repository is not running or repositoryType is not SVN or P4
     */
    @POST
    @Path(REPO_PATH_PARAM + RESCAN_METADATA)
    @Deprecated
    public Response rescanMetadata(@PathParam(REPO_PARAM) String repositoryName,
        @QueryParam("from") Long fromRevision, @QueryParam("to") Long toRevision)
    {
        // The handle is resolved before parameter validation, so an unknown repository yields
        // NotFoundException even when from or to is missing.
        RepositoryHandle rep = getRepoHandle(repositoryName);

        // Both bounds are required. A missing one returns 400 with an ErrorBody before any state
        // or type check.
        if (fromRevision == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorBody("BadRequest", "No from revision param specified")).build();
        }
        if (toRevision == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorBody("BadRequest", "No to revision param specified")).build();
        }

        // State and SCM type are only checked once both revisions are present.
        verifyRunning(repositoryName);
        verifyScmType(rep, ScmType.SVN, ScmType.P4);

        Logs.APP_LOG.debug(String.format("Metadata rescan triggered for repository %s", repositoryName));
        try
        {
            // Revisions are passed as decimal strings, e.g. from=100, to=120 gives "100" and
            // "120". No ordering between from and to is enforced here.
            rep.rescan(String.valueOf(fromRevision), String.valueOf(toRevision));
        }
        catch (RepositoryHandle.StateException e)
        {
            throw new ConflictException(e);
        }

        return buildOkResponse(repositoryName);
    }

    /**
     * The check passes only if the configured type equals one of the listed types. The conflict
     * message lists them in Arrays.toString form, e.g. "Only supported for [SVN, P4]".
     */
    private void verifyScmType(RepositoryHandle handle, ScmType... allowedTypes)
    {
        ScmType repoType = handle.getCfg().getRepositoryType();
        if (!Arrays.asList(allowedTypes).contains(repoType))
        {
            throw new ConflictException("Only supported for " + Arrays.toString(allowedTypes));
        }
    }

    private void verifyRunning(String repositoryName)
    {
        // Both conditions are required. An enabled repository that is starting or stopping is
        // rejected, and so is a disabled one whatever its state.
        if (!repoAdminService.isEnabled(repositoryName) || repoAdminService.getState(repositoryName) != RepositoryState.RUNNING)
        {
            throw new ConflictException("Repository needs to be enabled and running");
        }
    }

    /**
     * Resource that retrieves the current indexing state for a repository
     *
     * @param repositoryName the repository name
     *
     * @return the status of the current indexing process for the repository
     */
    @GET
    @Path("{" + REPO_PARAM + "}")
    public Response getStatus(@PathParam(REPO_PARAM) String repositoryName)
    {
        // The status read has no running check, so it works for stopped or disabled repositories
        // as long as the name resolves.
        return buildOkResponse(repositoryName);
    }

    private RepositoryHandle getRepoHandle(String repositoryName)
    {
        final RepositoryHandle handle = repositoryManager.getRepository(repositoryName);
        // A missing repository is reported as NotFoundException, not as a null handle passed on to
        // callers.
        if (handle == null)
            throw new NotFoundException("Repository " + repositoryName + " not found");
        return handle;
    }

    /**
     * Build the REST data to describe the current state of a repository.
     * @param repoName the name of the repository to describe
     * @return the REST indexing data
     */
    private RepositoryIndexingData buildIndexingData(String repoName)
    {
        final RepositoryHandle repository = getRepoHandle(repoName);
        final RepositoryIndexer indexer = repoAdminService.getIndexer(repoName);

        // State is derived by mapping the handle's state description string. The enabled flag
        // comes from the repository configuration rather than from the service.
        return new RepositoryIndexingData(repository.getName(),
                repository.getDisplayName(),
                RepositoryDataFE.RepositoryState.getState(repository.getStateDescription()),
                repository.getCfg().isEnabled(),
                indexer.getIndexingStatus());
    }

}

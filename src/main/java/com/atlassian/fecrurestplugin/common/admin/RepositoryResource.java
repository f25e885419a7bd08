/*
 * Serves a JSON REST API for administering repositories: listing, reading, creating, updating and
 * deleting them, starting and stopping them, triggering indexing jobs, and managing permissions,
 * required groups and update-polling settings. Each handler delegates to RepositoryAdminService.
 * The two converters translate between the service's RepositoryData and the wire type
 * RepositoryRestData. Handlers that change state read it back from the service and return that
 * copy rather than echoing the request. Every RepositoryRestData returned has removeCredentials
 * called on it first. Update-polling settings are changed by reading the stored options,
 * overlaying the non-null request fields, and rebuilding options that match the repository's type.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecrurestplugin.common.data.CvsUpdatesRestData;
import com.atlassian.fecrurestplugin.common.data.NameData;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.fecrurestplugin.common.data.RepositoryPermissionsRestData;
import com.atlassian.fecrurestplugin.common.data.RepositoryRestData;
import com.atlassian.fecrurestplugin.common.data.RepositoryUpdatesRestData;
import com.atlassian.fecrurestplugin.common.data.converter.RepositoryDataConverter;
import com.atlassian.fecrurestplugin.common.data.converter.RepositoryRestDataConverter;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.fecrurestplugin.util.AdminTokenInterceptor;
import com.atlassian.fisheye.spi.admin.data.CvsUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.DefaultUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.PolledUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.UpdateOptions;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositorySearchCriteria;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.spi.resource.Singleton;

import java.net.URI;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/rest-service-fecru/admin/repositories")
@Consumes(value = {MediaType.APPLICATION_JSON})
@Produces(value = {MediaType.APPLICATION_JSON})
@Singleton
public class RepositoryResource
{
    // Cap checked by create before anything is built: with 9999 repositories a create is allowed
    // and makes 10000, and the next create fails its precondition.
    private static final int REPOSITORIES_MAX_SIZE = 10000;
    private final RepositoryAdminService repositoryAdminService;
    // Converts service-side RepositoryData into RepositoryRestData for responses; both fromSafe
    // and from are used on it.
    private final RepositoryRestDataConverter repositoryRestDataConverter;
    // Converts the other way, from request-side RepositoryRestData to the RepositoryData the
    // service accepts.
    private final RepositoryDataConverter repositoryDataConverter;

    // Both converters are built here from the SSH key service, not injected, so they live as long
    // as this singleton.
    @Autowired
    public RepositoryResource(final RepositoryAdminService repositoryAdminService, final SshKeyService sshKeyService, final UserManager userManager)
    {
        this.repositoryAdminService = repositoryAdminService;
        repositoryRestDataConverter = new RepositoryRestDataConverter(sshKeyService);
        repositoryDataConverter = new RepositoryDataConverter(sshKeyService);
    }

    // Any query parameter that is absent arrives as null and goes into the search criteria as is;
    // paging comes from the PageRequest supplied through the request context.
    @GET
    public Response list(@QueryParam("type") String type,
                         @QueryParam("enabled") Boolean enabled,
                         @QueryParam("started") Boolean started,
                         @Context PageRequest pageRequest)
    {
        Page<RepositoryData> repositoryDataPage = repositoryAdminService.searchRepositories(RepositorySearchCriteria.create()
                .type(type)
                .enabled(enabled)
                .started(started), pageRequest);

        // Listing converts with fromSafe, as get does, while create and update convert with from.
        final Page<RepositoryRestData> repositoriesData = repositoryDataPage.transform(repositoryRestDataConverter::fromSafe);
        // The lambda changes each element in place and returns it, so the page that is sent holds
        // the same objects with their credentials removed.
        final Page<RepositoryRestData> repositoriesDataNoCredentials = repositoriesData.transform(repositoryRestData ->
                {
                    repositoryRestData.removeCredentials();
                    return repositoryRestData;
                });
        return Response.ok(PageData.create(repositoriesDataNoCredentials)).build();
    }

    @GET @Path(value = "/{repository}")
    public Response get(@PathParam("repository") String repositoryName)
    {
        // Read path: fetch by name, convert with fromSafe, strip credentials, then return 200 with
        // the result.
        RepositoryData repositoryData = repositoryAdminService.getRepositoryData(repositoryName);
        RepositoryRestData repositoryRestData = repositoryRestDataConverter.fromSafe(repositoryData);
        repositoryRestData.removeCredentials();
        return Response.ok(repositoryRestData).build();
    }

    @POST
    public Response create(RepositoryRestData repositoryRestData) throws RepositoryConfigException {
        // All three checks run before any conversion or service call, so a repository count at the
        // cap, a duplicate name or a failed validateOnCreate leaves nothing created; checkArgument
        // signals the first two with IllegalArgumentException.
        Preconditions.checkArgument(repositoryAdminService.getRepositories().size() < REPOSITORIES_MAX_SIZE, "too many repositories defined (max:%d)", REPOSITORIES_MAX_SIZE);
        Preconditions.checkArgument(!repositoryAdminService.exists(repositoryRestData.name), "Repository: %s already exists", repositoryRestData.name);
        repositoryRestData.validateOnCreate();

        // The request object is turned into service data and created; the response is then built
        // from a fresh read of the stored repository, not from the request body.
        RepositoryData repositoryData = repositoryDataConverter.from(repositoryRestData);
        repositoryAdminService.create(repositoryData);

        RepositoryData createdRepositoryData = repositoryAdminService.getRepositoryData(repositoryData.getName());
        RepositoryRestData createdRepositoryRestData = repositoryRestDataConverter.from(createdRepositoryData);
        createdRepositoryRestData.removeCredentials();
        // The name is URL-encoded before it becomes the Location URI, so names with spaces or
        // reserved characters still form a valid URI.
        return Response.created(URI.create(FishEyeURLEncoder.uriEncode(repositoryData.getName()))).entity(createdRepositoryRestData).build();
    }

    @PUT @Path(value="/{repository}")
    public Response update(@PathParam("repository") String repositoryName, RepositoryRestData repositoryRestData) throws RepositoryConfigException {
        // The stored repository is converted to rest form so that the request can be merged onto
        // it, which makes this a partial update.
        RepositoryData existingRepositoryData = repositoryAdminService.getRepositoryData(repositoryName);
        RepositoryRestData existingRepositoryRestData = repositoryRestDataConverter.from(existingRepositoryData);

        // A body without a type takes the stored one before validation. For example, a body that
        // only changes a field of an existing repository is validated against that repository's
        // current type.
        if (!repositoryRestData.isTypeSet()) {
            repositoryRestData.type = existingRepositoryRestData.type;
        }
        repositoryRestData.validateOnUpdate();

        // Merge direction matters: the request is applied onto the existing data, and the merged
        // existing object is what gets converted and sent to the service.
        existingRepositoryRestData.merge(repositoryRestData);
        RepositoryData mergedRepositoryData = repositoryDataConverter.from(existingRepositoryRestData);
        repositoryAdminService.update(mergedRepositoryData);

        // The result is read back by the path name and has its credentials stripped before it is
        // returned.
        RepositoryData updatedRepositoryData = repositoryAdminService.getRepositoryData(repositoryName);
        RepositoryRestData updatedRepositoryRestData = repositoryRestDataConverter.from(updatedRepositoryData);
        updatedRepositoryRestData.removeCredentials();
        return Response.ok(updatedRepositoryRestData).build();
    }


    @DELETE @Path(value="/{repository}")
    public Response delete(@PathParam("repository") String repositoryName) throws RepositoryConfigException
    {
        // Success gives 204 No Content; a RepositoryConfigException from the service propagates
        // out of the handler.
        repositoryAdminService.delete(repositoryName);
        return Response.noContent().build();
    }

    @PUT @Path("/{repository}/start")
    public Response start(@PathParam("repository") String repositoryName) throws RepositoryConfigException
    {
        // Replies 202 Accepted with no body once the service call returns.
        repositoryAdminService.start(repositoryName);
        return Response.status(Response.Status.ACCEPTED).build();
    }

    @PUT @Path("/{repository}/stop")
    public Response stop(@PathParam("repository") String repositoryName) throws RepositoryConfigException
    {
        // Same contract as start: 202 Accepted with no body once the service call returns.
        repositoryAdminService.stop(repositoryName);
        return Response.status(Response.Status.ACCEPTED).build();
    }

    // This endpoint alone carries @AnonymousAllowed together with an interceptor chain, so any
    // access checks for it come from AdminTokenInterceptor and AdminInterceptor.
    @PUT
    @Path("/{repository}/incremental-index")
    @InterceptorChain({AdminTokenInterceptor.class, AdminInterceptor.class})
    @AnonymousAllowed
    public Response incrementalIndex(@PathParam("repository") String repositoryName, @QueryParam("wait") @DefaultValue("false") boolean wait) throws RepositoryStateException {
        // The wait flag defaults to false and goes to the service unchanged. The reply is 204 when
        // wait is true and 202 when it is false.
        repositoryAdminService.incrementalIndex(repositoryName, wait);

        if (wait) {
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.ACCEPTED).build();
        }
    }

    @PUT
    @Path("/{repository}/full-incremental-index")
    public Response fullIncrementalIndex(@PathParam("repository") String repositoryName) throws RepositoryStateException {
        // No wait option here; the reply is always 202 after the service call returns.
        repositoryAdminService.fullIncrementalIndex(repositoryName);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    @PUT
    @Path("/{repository}/reindex-source")
    public Response reindexSource(@PathParam("repository") String repositoryName, @QueryParam("clone") @DefaultValue("false") boolean clone) throws TimeoutException, RepositoryConfigException {
        // The clone flag defaults to false; a TimeoutException from fullReindex propagates to the
        // caller.
        repositoryAdminService.fullReindex(repositoryName, clone);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    @PUT
    @Path("/{repository}/reindex-reviews")
    public Response reindexReviews(@PathParam("repository") String repositoryName) throws RepositoryStateException {
        // Like the other reindex triggers below, this replies 202 once the service call returns
        // and lets a RepositoryStateException propagate.
        repositoryAdminService.reindexReviews(repositoryName);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    @PUT
    @Path("/{repository}/reindex-linecount")
    public Response reindexLinecount(@PathParam("repository") String repositoryName) throws RepositoryStateException {
        repositoryAdminService.reindexLineCount(repositoryName);

        return Response.status(Response.Status.ACCEPTED).build();
    }


    @PUT
    @Path("/{repository}/reindex-search")
    public Response reindexSearch(@PathParam("repository") String repositoryName) throws RepositoryStateException {
        repositoryAdminService.reindexSearch(repositoryName);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    @PUT
    @Path("/{repository}/reindex-changeset-discussion")
    public Response reindexChangesetDiscussion(@PathParam("repository") String repositoryName) throws RepositoryStateException {
        repositoryAdminService.reindexChangesetDiscussion(repositoryName);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    @PUT
    @Path("/{repository}/rescan-metadata")
    public Response rescanMetadata(@PathParam("repository") String repositoryName,
                                   @QueryParam("from") String fromRevision,
                                   @QueryParam("to") String toRevision) throws RepositoryStateException {
        // Both revisions are required: a null or empty value for either fails here before the
        // service is called.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fromRevision), "from revision not set");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(toRevision), "to revision not set");
        repositoryAdminService.rescanMetadata(repositoryName, fromRevision, toRevision);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    @GET @Path("/{repository}/permissions")
    public Response permissions(@PathParam("repository") String repositoryName)
    {
        // Permissions are read from the repository's options and shaped by the helper below.
        RepositoryOptions repositoryOptions = repositoryAdminService.getRepositoryOptions(repositoryName);
        return Response.ok(repositoryOptionsToRepositoryPermissionsRestData(repositoryOptions)).build();
    }

    @GET @Path("/~defaults/permissions")
    public Response defaultPermissions()
    {
        // The global defaults have their own options object, shaped by the defaults helper.
        DefaultRepositoryOptions defaultRepositoryOptions =  repositoryAdminService.getDefaultOptions();
        return Response.ok(defaultRepositoryOptionsToRepositoryPermissionsRestData(defaultRepositoryOptions)).build();
    }

    // Copies the three permission flags of one repository, including whether it follows the
    // defaults.
    private static RepositoryPermissionsRestData repositoryOptionsToRepositoryPermissionsRestData(RepositoryOptions repositoryOptions)
    {
        return RepositoryPermissionsRestData.create()
                .useDefaults(repositoryOptions.isUsingDefaultsPermissions())
                .allowAnonymous(repositoryOptions.isAllowAnon())
                .allowLoggedIn(repositoryOptions.isAllowLoggedUsers());
    }

    // The defaults have no "use defaults" setting of their own, so useDefaults is set to null
    // explicitly.
    private static RepositoryPermissionsRestData defaultRepositoryOptionsToRepositoryPermissionsRestData(DefaultRepositoryOptions defaultRepositoryOptions)
    {
        return RepositoryPermissionsRestData.create()
                .useDefaults(null)
                .allowAnonymous(defaultRepositoryOptions.isAllowAnon())
                .allowLoggedIn(defaultRepositoryOptions.isAllowLoggedUsers());
    }

    @PUT @Path(value="/{repository}/permissions")
    public Response updatePermissions(@PathParam("repository") String repositoryName, RepositoryPermissionsRestData repositoryPermissionsRestData) throws RepositoryConfigException
    {
        // Each non-null field becomes its own service call, applied in the order useDefaults,
        // allowAnonymous, allowLoggedIn, and a null field leaves that setting alone. If a later
        // call throws, the earlier ones have already taken effect.
        if (repositoryPermissionsRestData.useDefaults != null) {
            repositoryAdminService.setUseDefaults(repositoryName, repositoryPermissionsRestData.useDefaults);
        }
        if (repositoryPermissionsRestData.allowAnonymous != null) {
            repositoryAdminService.setAllowAnonymous(repositoryName, repositoryPermissionsRestData.allowAnonymous);
        }
        if (repositoryPermissionsRestData.allowLoggedIn != null) {
            repositoryAdminService.setAllowLoggedIn(repositoryName, repositoryPermissionsRestData.allowLoggedIn);
        }
        // The response is rebuilt from a fresh read of the options, not from the request.
        RepositoryOptions updatedRepositoryOptions = repositoryAdminService.getRepositoryOptions(repositoryName);
        return Response.ok(repositoryOptionsToRepositoryPermissionsRestData(updatedRepositoryOptions)).build();
    }

    @PUT @Path("/~defaults/permissions")
    public Response updateDefaultPermissions(RepositoryPermissionsRestData repositoryPermissionsRestData) throws RepositoryConfigException
    {
        // Only the two flags are applied; a useDefaults value in the body is ignored for the
        // defaults.
        if (repositoryPermissionsRestData.allowAnonymous != null) {
            repositoryAdminService.setDefaultAllowAnonymous(repositoryPermissionsRestData.allowAnonymous);
        }
        if (repositoryPermissionsRestData.allowLoggedIn != null) {
            repositoryAdminService.setDefaultAllowLoggedIn(repositoryPermissionsRestData.allowLoggedIn);
        }
        DefaultRepositoryOptions updatedDefaultRepositoryOptions = repositoryAdminService.getDefaultOptions();
        return Response.ok(defaultRepositoryOptionsToRepositoryPermissionsRestData(updatedDefaultRepositoryOptions)).build();
    }

    @GET @Path("/{repository}/permissions/groups")
    public Response permissionsGroups(@PathParam("repository") String repositoryName, @Context PageRequest pageRequest)
    {
        // Returns the paged list of required group names for the repository as PageData.
        Page<String> groupPage = repositoryAdminService.getRequiredGroups(repositoryName, pageRequest);
        return Response.ok().entity(PageData.create(groupPage)).build();
    }

    @PUT @Path("/{repository}/permissions/groups")
    public Response addGroupToPermissions(@PathParam("repository") String repositoryName, NameData groupName) throws RepositoryConfigException
    {
        // Replies 204 when the service returns true and 304 Not Modified when it returns false.
        if(repositoryAdminService.addRequiredGroup(repositoryName, groupName.name)){
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    @DELETE @Path("/{repository}/permissions/groups")
    public Response removeGroupToPermissions(@PathParam("repository") String repositoryName, NameData groupName) throws RepositoryConfigException
    {
        // Same boolean-to-status rule as adding: 204 on true, 304 on false.
        if(repositoryAdminService.removeRequiredGroup(repositoryName, groupName.name)){
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    @GET @Path(value="/{repository}/updates")
    public Response repositoryUpdates(@PathParam("repository") String repositoryName)
    {
        // The update options may be null; the converter reads null as "use defaults".
        UpdateOptions updateOptions = repositoryAdminService.getRepositoryOptions(repositoryName).getUpdateOptions();
        return Response.ok(updateOptionsToRepositoryUpdatesRestData(updateOptions)).build();
    }

    @PUT @Path(value="/{repository}/updates")
    public Response updateRepositoryUpdates(@PathParam("repository") String repositoryName, RepositoryUpdatesRestData repositoryUpdatesRestData) throws RepositoryConfigException
    {
        // Partial update in three steps: convert the stored options to rest form, overlay the
        // request's non-null fields, then rebuild UpdateOptions for the repository's type and
        // store them.
        RepositoryUpdatesRestData existingRepositoryUpdatesRestData = updateOptionsToRepositoryUpdatesRestData(repositoryAdminService.getRepositoryOptions(repositoryName).getUpdateOptions());
        update(existingRepositoryUpdatesRestData, repositoryUpdatesRestData);

        // If the merged data has useDefaults true, this yields null and null is what gets passed
        // to setRepositoryUpdateOptions.
        UpdateOptions updatedUpdateOptions = repositoryUpdatesRestDataToUpdateOptions(repositoryName, existingRepositoryUpdatesRestData);
        repositoryAdminService.setRepositoryUpdateOptions(repositoryName, updatedUpdateOptions);

        // The reply comes from a third read of the options, so it shows what the service actually
        // stored.
        RepositoryUpdatesRestData updatedRepositoryUpdatesRestData = updateOptionsToRepositoryUpdatesRestData(repositoryAdminService.getRepositoryOptions(repositoryName).getUpdateOptions());
        return Response.ok(updatedRepositoryUpdatesRestData).build();
    }

    // A null or DefaultUpdateOptions value gives only useDefaults true. The CVS test comes before
    // the polled test, so an object that matches both is read as CVS. Any other subtype gives a
    // new object with nothing set.
    private static RepositoryUpdatesRestData updateOptionsToRepositoryUpdatesRestData(UpdateOptions updateOptions)
    {
        RepositoryUpdatesRestData repositoryUpdatesRestData = new RepositoryUpdatesRestData();

        if (updateOptions == null || updateOptions instanceof DefaultUpdateOptions) {
            repositoryUpdatesRestData.useDefaults(true);
        } else {
            if (updateOptions instanceof CvsUpdateOptions) {
                CvsUpdateOptions cvsUpdateOptions = (CvsUpdateOptions) updateOptions;
                repositoryUpdatesRestData.useDefaults(false);
                // An empty poll interval counts as absent and leaves pollingInterval unset.
                if (!Strings.isNullOrEmpty(cvsUpdateOptions.getPollInterval()))
                {
                    repositoryUpdatesRestData.pollingInterval(cvsUpdateOptions.getPollInterval());
                }
                // The cvs block is created only when at least one of its three values is
                // non-empty; otherwise cvs stays null, which later makes the rebuild use
                // CvsUpdateOptions.DEFAULT for all three.
                if (!Strings.isNullOrEmpty(cvsUpdateOptions.getFullScanInterval()) || !Strings.isNullOrEmpty(cvsUpdateOptions.getHistoryFile()) || !Strings.isNullOrEmpty(cvsUpdateOptions.getStripPrefix()))
                {
                    repositoryUpdatesRestData.cvs = new CvsUpdatesRestData();
                    repositoryUpdatesRestData.cvs.fullScanInterval = cvsUpdateOptions.getFullScanInterval();
                    repositoryUpdatesRestData.cvs.historyFile = cvsUpdateOptions.getHistoryFile();
                    repositoryUpdatesRestData.cvs.stripPrefix = cvsUpdateOptions.getStripPrefix();
                }
            } else if ((updateOptions instanceof PolledUpdateOptions)) {
                PolledUpdateOptions polledUpdateOptions = (PolledUpdateOptions) updateOptions;
                repositoryUpdatesRestData.useDefaults(false);
                if (!Strings.isNullOrEmpty(polledUpdateOptions.getPollInterval()))
                {
                    repositoryUpdatesRestData.pollingInterval(polledUpdateOptions.getPollInterval());
                }
            }
        }
        return repositoryUpdatesRestData;
    }

    // Rebuilds service options from merged rest data. Only useDefaults true gives null; null or
    // false falls through to a concrete type, and that type is chosen from the stored repository,
    // not from the request.
    private UpdateOptions repositoryUpdatesRestDataToUpdateOptions(String repositoryName, RepositoryUpdatesRestData update)
    {
        if (update.useDefaults != null && update.useDefaults) {
            return null;
        }
        RepositoryData.Type type = repositoryAdminService.getRepositoryData(repositoryName).getType();
        if (type == RepositoryData.Type.CVS) {
            // A missing pollingInterval falls back to the CVS default. A present cvs block
            // supplies all three of its values directly, including any it leaves null, and a
            // missing block takes all three from CvsUpdateOptions.DEFAULT.
            return new CvsUpdateOptions(
                    update.pollingInterval != null ? update.pollingInterval : CvsUpdateOptions.DEFAULT.getPollInterval(),
                    update.cvs != null ? update.cvs.fullScanInterval : CvsUpdateOptions.DEFAULT.getFullScanInterval(),
                    update.cvs != null ? update.cvs.historyFile : CvsUpdateOptions.DEFAULT.getHistoryFile(),
                    update.cvs != null ? update.cvs.stripPrefix : CvsUpdateOptions.DEFAULT.getStripPrefix());
        } else {
            // Every type other than CVS gets polled options, with the poll interval falling back
            // to PolledUpdateOptions.DEFAULT.
            return new PolledUpdateOptions(update.pollingInterval != null ? update.pollingInterval : PolledUpdateOptions.DEFAULT.getPollInterval());
        }
    }

    // Overlays only the non-null fields of the update onto existing, field by field. This static
    // overload is separate from the update endpoint, which takes a repository name.
    private static void update(RepositoryUpdatesRestData existing, RepositoryUpdatesRestData update)
    {
        if (update.useDefaults != null) {
            existing.useDefaults(update.useDefaults);
        }
        if (update.pollingInterval != null) {
            existing.pollingInterval(update.pollingInterval);
        }
        if (update.cvs != null) {
            // Stored options may have produced no cvs block, so one is created on demand before
            // the nested fields are copied in.
            if (existing.cvs == null) {
                existing.cvs = new CvsUpdatesRestData();
            }

            // Nested fields also merge one by one. For example, existing {fullScanInterval A,
            // historyFile B} with an update of {historyFile C} becomes {A, C}, and stripPrefix is
            // left unchanged.
            if (update.cvs.fullScanInterval != null) {
                existing.cvs.fullScanInterval = update.cvs.fullScanInterval;
            }
            if (update.cvs.historyFile != null) {
                existing.cvs.historyFile = update.cvs.historyFile;
            }
            if (update.cvs.stripPrefix != null) {
                existing.cvs.stripPrefix = update.cvs.stripPrefix;
            }
        }
    }

}

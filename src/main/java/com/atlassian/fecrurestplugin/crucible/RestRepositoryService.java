/*
 * Serves SCM repositories over REST: repository lists and details, directory browsing, file or
 * directory details at a revision, file history, changesets and raw file content. Each SCM
 * endpoint resolves the named repository with getRequiredSCMRepository, gets the browser
 * capability it needs, and queries it as the effective principal from txTemplate. The builders
 * then turn the SCM objects into the SCM* data types. All builders share the injected uriInfo,
 * whose base URI prefixes every self, history, content and diff link. Details and diff links are
 * objects whose expand method does the extra lookup, so that work runs only when expand is called.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.crucible.scm.ChangeSet;
import com.atlassian.crucible.scm.ChangelogBrowser;
import com.atlassian.crucible.scm.DirectoryBrowser;
import com.atlassian.crucible.scm.DirectorySummary;
import com.atlassian.crucible.scm.FileHistory;
import com.atlassian.crucible.scm.FileSummary;
import com.atlassian.crucible.scm.HasChangelogBrowser;
import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.atlassian.crucible.scm.RevisionData;
import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.data.RepositoryDataSearchCriteria;
import com.atlassian.crucible.spi.data.SvnRepositoryData;
import com.atlassian.crucible.spi.rpc.DatabaseConditionalGet;
import com.atlassian.crucible.spi.rpc.ListingEntry;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.fecru.page.OnePageRequest;
import com.atlassian.fecrurestplugin.crucible.data.SCMChangeSet;
import com.atlassian.fecrurestplugin.crucible.data.SCMChangeSets;
import com.atlassian.fecrurestplugin.crucible.data.SCMDetailedDirectory;
import com.atlassian.fecrurestplugin.crucible.data.SCMDirectory;
import com.atlassian.fecrurestplugin.crucible.data.SCMDirectoryListing;
import com.atlassian.fecrurestplugin.crucible.data.SCMFile;
import com.atlassian.fecrurestplugin.crucible.data.SCMHistory;
import com.atlassian.fecrurestplugin.crucible.data.SCMVersionedEntity;
import com.atlassian.fecrurestplugin.util.ConditionalGetUtil;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.crucible.model.Principal;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/rest-service/repositories-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Singleton
@AnonymousAllowed
public class RestRepositoryService {

    // Request of the current call, handed to ConditionalGetUtil together with the lookup callback
    // by the two repository-detail endpoints.
    @Context
    private Request request;
    // Supplies the base URI from which every createSelfLink, createHistoryLink, createContentLink
    // and createDiffLink call in this class builds its link.
    @Context
    private UriInfo uriInfo;

    private RepositoryService repositoryService;
    private TxTemplate txTemplate;

    // Principal given to each SCM browser and repository query here, so listings, history,
    // changes, revision data and content are all fetched as the transaction template's effective
    // user.
    private Principal getCurrentPrincipal() {
        return txTemplate.getEffectivePrincipal();
    }

    // XML/JSON wrapper for the repository list; the public field is what gets serialized, and the
    // no-arg constructor serves the binding framework.
    @XmlRootElement
    public static class Repositories {

        public List<RepositoryData> repoData = null;

        public Repositories() {
        }

        public Repositories(List<RepositoryData> allRepos) {
            repoData = allRepos;
        }
    }

    @Autowired
    public RestRepositoryService(RepositoryService repositoryService, TxTemplate txTemplate) {
        this.repositoryService = repositoryService;
        this.txTemplate = txTemplate;
    }

    // Builds search criteria from the optional query parameters, where an absent name, enabled or
    // available arrives as null. It asks for one page of at most limit repositories, 10000 by
    // default, and copies that page's values into an immutable list before wrapping them.
    @GET
    public Response getAllRepositories(
            @QueryParam("name") String name,
            @QueryParam("enabled") Boolean enabled,
            @QueryParam("available") Boolean available,
            @QueryParam("type") Set<String> type,
            @QueryParam("limit") @DefaultValue("10000") int limit) throws Exception {

        return Response.ok(new Repositories(ImmutableList.copyOf(repositoryService.getRepositories(
                new RepositoryDataSearchCriteria.Builder()
                        .setEnabledFilter(enabled)
                        .setNameFilter(name)
                        .setTypeFilter(type)
                        .setAvailableFilter(available)
                        .build(),
                OnePageRequest.create(limit)).getValues()))).build();
    }

    // Same conditional lookup as getRepositoryDetails, except the result is cast to
    // SvnRepositoryData, so it only succeeds for repositories whose data has that type.
    @Deprecated
    @GET
    @Path("{repository}/svn")
    public Response getSvnRepositoryDetails(final @PathParam("repository") String name) throws Exception {
        return ConditionalGetUtil.doConditionalGet(request, new DatabaseConditionalGet<SvnRepositoryData>() {
            public SvnRepositoryData doGet() {
                return (SvnRepositoryData) repositoryService.getRepository(name);
            }
        });
    }

    @GET
    @Path("{repository}")
    public Response getRepositoryDetails(final @PathParam("repository") String name) throws Exception {
        // The lookup is passed as a doGet callback rather than run here, so ConditionalGetUtil
        // gets both the request and the means to load the data when building the response.
        return ConditionalGetUtil.doConditionalGet(request, new DatabaseConditionalGet<RepositoryData>() {
            public RepositoryData doGet() {
                return repositoryService.getRepository(name);
            }
        });
    }

    // The {path:.*$} template lets the path span several segments, slashes included, and also
    // allows it to be empty.
    @GET
    @Path("browse/{repository}/{path:.*$}")
    public SCMDirectoryListing browse(
            @PathParam("repository") String repoName,
            @PathParam("path") String path) {
        // An unknown repository fails with NotFoundException, and one without directory browsing
        // fails with IllegalArgumentException, both before any listing is made.
        final SCMRepository repo = getRequiredSCMRepository(repoName);
        final DirectoryBrowser browser = getRequiredDirectoryBrowser(repo);
        return buildSCMDirectoryListing(path, list(browser, path), repo);
    }

    @GET
    @Path("{repository}/{revision}/{path:.*$}")
    public SCMVersionedEntity details(
            @PathParam("repository") String repoName,
            @PathParam("revision") String revision,
            @PathParam("path") String path
    ) throws NotPermittedException, NotFoundException {

        final SCMRepository repo = getRequiredSCMRepository(repoName);
        final RevisionKey rk = new RevisionKey(path, revision);

        // Missing revision data stops the request with a NotFoundException carrying the revision
        // key's text.
        final RevisionData data = getRequiredRevisionData(repo, rk);

        // The filetype detail picks the result type: only the exact value "dir" gives a directory,
        // and a missing or different filetype is treated as a file.
        if ("dir".equals(data.getDetails().get("filetype"))) {
            return buildSCMDetailedDirectory(rk, repo, data.getDetails());
        } else {
            return buildSCMFile(rk, repo, data.getDetails());
        }
    }

    @GET
    @Path("history/{repository}/{revision}/{path:.*$}")
    public SCMHistory history(
            @PathParam("repository") String repoName,
            @PathParam("revision") String revision,
            @PathParam("path") String path
    ) {

        final SCMRepository repo = getRequiredSCMRepository(repoName);
        final DirectoryBrowser browser = getRequiredDirectoryBrowser(repo);

        final FileHistory history = browser.getFileHistory(getCurrentPrincipal(), path, revision);
        // When the browser returns no history or no revision list, the endpoint returns null
        // rather than an empty history.
        if (history != null && history.getRevisions() != null) {

            List<SCMVersionedEntity> revisions = new ArrayList<SCMVersionedEntity>();
            for (RevisionKey rk : history.getRevisions()) {
                // Each revision's maybe-details map is passed as is, so a non-null map, even an
                // empty one, is used on expand without a further revision-data lookup.
                revisions.add(buildSCMVersionedEntity(rk, repo, history.getMaybeDetails(rk).getDetails()));
            }
            return new SCMHistory(history.getDisplayPath(), revisions);
        }

        return null;
    }

    @GET
    @Path("change/{repository}/{revision}")
    public SCMChangeSet change(
            @PathParam("repository") String repoName,
            @PathParam("revision") String revision) {

        final SCMRepository repo = getRequiredSCMRepository(repoName);
        final ChangelogBrowser browser = getRequiredChangelogBrowser(repo);
        // Lists changes over the whole repository (empty path) from revision to revision, both
        // ends inclusive, capped at one result, so the only changeset returned is the one for this
        // revision. A null or empty result ends in NotFoundException.
        final ChangelogBrowser.ChangeSets sets = browser.listChanges(getCurrentPrincipal(), "", revision, true, revision, true, 1);
        if (sets != null && sets.getChangeSets() != null && !sets.getChangeSets().isEmpty()) {
            return buildSCMChangeSet(repo, sets.getChangeSets().get(0));
        }
        throw new NotFoundException(revision);
    }

    @GET
    @Path("content/{repository}/{revision}/{path:.*$}")
    @Produces("application/octet-stream")
    public StreamingOutput getContents(@PathParam("repository") String repoName,
                                       @PathParam("path") String path,
                                       @PathParam("revision") String revision) {

        final SCMRepository repo = getRequiredSCMRepository(repoName);
        final RevisionKey revKey = new RevisionKey(path, revision);
        // Called only for its check: a missing revision throws NotFoundException here, before the
        // stream object is returned, rather than while the content is being written.
        getRequiredRevisionData(repo, revKey);
        // Content is not read now; streamContents runs later, when the JAX-RS runtime calls write
        // with the response stream.
        return new StreamingOutput() {
            @SuppressWarnings("ConstantConditions")
            public void write(OutputStream output) throws IOException {
                repo.streamContents(getCurrentPrincipal(), revKey, output);
            }
        };
    }

    // Query parameters go straight to listChanges. Per JAX-RS rules for primitives, an absent max
    // arrives as 0 and absent include flags as false.
    @GET
    @Path("changes/{repository}/{path:.*$}")
    public SCMChangeSets changes(
            @PathParam("repository") String repoName,
            @PathParam("path") String path,
            @QueryParam("oldestCsid") String from,
            @QueryParam("includeOldest") boolean includeFrom,
            @QueryParam("newestCsid") String to,
            @QueryParam("includeNewest") boolean includeTo,
            @QueryParam("max") int max) {

        final SCMRepository repo = getRequiredSCMRepository(repoName);
        final ChangelogBrowser browser = getRequiredChangelogBrowser(repo);
        return buildSCMChangeSets(repo, browser.listChanges(getCurrentPrincipal(), path, from, includeFrom, to, includeTo, max));
    }

    // Returns null when the browser gave no result or no changeset list. Otherwise it converts
    // each changeset in order and keeps the newer/older flags, which tell the client whether more
    // pages exist on either side.
    private SCMChangeSets buildSCMChangeSets(SCMRepository repo, ChangelogBrowser.ChangeSets changesets) {

        if (changesets != null && changesets.getChangeSets() != null) {
            List<SCMChangeSet> scmChanges = new ArrayList<SCMChangeSet>();
            for (ChangeSet cs : changesets.getChangeSets()) {
                scmChanges.add(buildSCMChangeSet(repo, cs));
            }
            return new SCMChangeSets(changesets.isNewerChangeSetsExist(), changesets.isOlderChangeSetsExist(), scmChanges);
        }
        return null;
    }

    private SCMChangeSet buildSCMChangeSet(SCMRepository repo, ChangeSet cs) {
        List<SCMVersionedEntity> revisions = new ArrayList<SCMVersionedEntity>();
        for (RevisionKey rk : cs.getRevisions()) {
            // An empty details map is turned into null, so buildDetails fetches the revision data
            // on expand instead of showing no properties. For example, a revision listed with no
            // details gets its properties from getRevisionData.
            final Map<String, String> details = cs.getMaybeDetails(rk).getDetails().isEmpty() ? null : cs.getMaybeDetails(rk).getDetails();
            revisions.add(buildSCMVersionedEntity(rk, repo, details));
        }
        // The changeset self link is built from the base URI, the repository name and the csid.
        return new SCMChangeSet(
                SCMChangeSet.createSelfLink(uriInfo.getBaseUri(), repo.getName(), cs.getCsid()),
                cs.getCsid(), cs.getDate(), cs.getAuthor(), cs.getComment(), revisions);
    }


    // Directories become link-only SCMDirectory entries and files become full SCMFile entries at
    // their head revision. Entries that are neither are dropped, and the order from list is kept
    // within each kind.
    private SCMDirectoryListing buildSCMDirectoryListing(String basePath, List<ListingEntry> entries, SCMRepository repo) {

        List<SCMDirectory> dirs = new ArrayList<SCMDirectory>();
        List<SCMFile> files = new ArrayList<SCMFile>();

        for (ListingEntry entry : entries) {
            if (entry.isDirectory()) {
                dirs.add(new SCMDirectory(
                        SCMDirectory.createSelfLink(uriInfo.getBaseUri(), repo.getName(), entry.getDirectory().getPath()),
                        entry.getDirectory().getPath()
                ));
            } else if (entry.isFile()) {
                RevisionKey head = entry.getFile().getHeadRevision();
                // The head revision's known details are handed over, so expanding this file's
                // details reuses them unless the map is null.
                files.add(buildSCMFile(head, repo, entry.getFile().getHeadMaybeDetail().getDetails()));
            }
        }

        return new SCMDirectoryListing(basePath, dirs, files);
    }

    private SCMFile buildSCMFile(RevisionKey rk, SCMRepository repo, final Map<String, String> details) {
        return new SCMFile(
                rk.getPath(),
                rk.getRevision(),
                SCMFile.createSelfLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()),
                buildDetails(rk, repo, details),
                buildDiffRevision(rk, repo),
                SCMFile.createHistoryLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()),
                SCMFile.createContentLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()));
    }

    // Built like buildSCMFile but with no content link. Its history link still comes from
    // SCMFile.createHistoryLink.
    private SCMDetailedDirectory buildSCMDetailedDirectory(RevisionKey rk, SCMRepository repo, final Map<String, String> details) {
        return new SCMDetailedDirectory(
                rk.getPath(),
                rk.getRevision(),
                SCMDetailedDirectory.createSelfLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()),
                buildDetails(rk, repo, details),
                buildDiffRevision(rk, repo),
                SCMFile.createHistoryLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()));
    }

    // Generic form used for history and changeset revisions: self, details, diff and history
    // links, but no content link.
    private SCMVersionedEntity buildSCMVersionedEntity(RevisionKey rk, SCMRepository repo, final Map<String, String> details) {
        return new SCMVersionedEntity(
                rk.getPath(),
                rk.getRevision(),
                SCMVersionedEntity.createSelfLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()),
                buildDetails(rk, repo, details),
                buildDiffRevision(rk, repo),
                SCMFile.createHistoryLink(uriInfo.getBaseUri(), repo.getName(), rk.getPath(), rk.getRevision()));
    }

    // Returns a details object whose props list is rebuilt on each expand call from the map's
    // entries. A missing revision in the fallback fetch gives a fresh RevisionData instead of an
    // error.
    private SCMVersionedEntity.Details buildDetails(final RevisionKey rk,
                                                    final SCMRepository repo,
                                                    final Map<String, String> details) {
        return new SCMVersionedEntity.Details() {
            public void expand() {
                props = new ArrayList<SCMVersionedEntity.Property>();
                // Use already known details; fetch the revision data only when none are known
                Map<String, String> revisionDetails = (details == null) ?
                        getRevisionData(repo, rk).getDetails() :
                        details;
                for (Map.Entry<String, String> e : revisionDetails.entrySet()) {
                    props.add(new SCMVersionedEntity.Property(e.getKey(), e.getValue()));
                }
            }
        };
    }

    // The diff link points at the revision the repository names as this one's diff base, computed
    // only on expand. When the repository returns null, diffRevision is left unset.
    private SCMVersionedEntity.DiffRevision buildDiffRevision(final RevisionKey rk,
                                                              final SCMRepository repo) {
        return new SCMVersionedEntity.DiffRevision() {
            public void expand() {
                RevisionKey from = repo.getDiffRevisionKey(getCurrentPrincipal(), rk);
                if (from != null) {
                    diffRevision = SCMFile.createDiffLink(uriInfo.getBaseUri(), repo.getName(), from.getPath(), from.getRevision());
                }
            }
        };
    }

    // Collects directory summaries first and then file summaries for the same path, both queried
    // as the current principal, into one list of listing entries.
    private List<ListingEntry> list(DirectoryBrowser browser, String path) {

        List<ListingEntry> entries = new ArrayList<ListingEntry>();

        for (DirectorySummary dir : browser.listDirectories(getCurrentPrincipal(), path)) {
            entries.add(ListingEntry.newInstance(dir));
        }
        for (FileSummary file : browser.listFiles(getCurrentPrincipal(), path)) {
            entries.add(ListingEntry.newInstance(file));
        }
        return entries;
    }

    // Lenient lookup used by lazily expanded details: a missing revision yields a new RevisionData
    // instead of an error.
    private RevisionData getRevisionData(SCMRepository repo, RevisionKey rk) {
        RevisionData data = repo.getRevisionData(getCurrentPrincipal(), rk);
        if (data == null) {
            data = new RevisionData();
        }
        return data;
    }

    // Strict counterpart of getRevisionData, used by details and getContents, where a missing
    // revision must stop the request with NotFoundException.
    private RevisionData getRequiredRevisionData(SCMRepository repo, RevisionKey rk) {
        RevisionData data = repo.getRevisionData(getCurrentPrincipal(), rk);
        if (data == null) {
            throw new NotFoundException(rk.toString());
        }
        return data;
    }

    // Directory browsing is an optional repository capability. Repositories not implementing
    // HasDirectoryBrowser make browse and history fail with IllegalArgumentException.
    private DirectoryBrowser getRequiredDirectoryBrowser(SCMRepository repo) throws IllegalArgumentException {
        if (repo instanceof HasDirectoryBrowser) {
            return ((HasDirectoryBrowser) repo).getDirectoryBrowser();
        }
        throw new IllegalArgumentException(String.format("Crucible SCM repository \"%s\" does not have browse capabilities.", repo.getName()));
    }

    // Changelog browsing is likewise optional. Repositories not implementing HasChangelogBrowser
    // make change and changes fail with IllegalArgumentException.
    private ChangelogBrowser getRequiredChangelogBrowser(SCMRepository repo) throws IllegalArgumentException {
        if (repo instanceof HasChangelogBrowser) {
            return ((HasChangelogBrowser) repo).getChangelogBrowser();
        }
        throw new IllegalArgumentException(String.format("Crucible SCM repository \"%s\" does not have changelog capabilities.", repo.getName()));
    }

    // Shared lookup for the browse, details, history, change, content and changes endpoints. A
    // null result becomes a NotFoundException naming the repository.
    private SCMRepository getRequiredSCMRepository(String name) throws NotFoundException {
        SCMRepository repo = repositoryService.getSCMRepository(name);
        if (repo == null) {
            throw new NotFoundException(String.format("Crucible SCM repository \"%s\" not found.", name));
        }
        return repo;
    }
}

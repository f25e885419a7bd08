/*
 * Exposes admin REST endpoints for projects as JSON, with every request going through the declared
 * AdminInterceptor chain. Requests map ProjectRestData bodies to ProjectData through
 * projectRestDataToProjectData, call ProjectService, and map results back through
 * projectDataToProjectRestData, with paged lists wrapped in PageData. Every endpoint that takes a
 * project key in its path checks that the project exists before touching it, so a missing project
 * yields NotFoundException. Sub-resources edit a project's default and allowed reviewer users and
 * groups, and one endpoint moves all reviews between two projects.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.PermissionSchemeService;
import com.atlassian.crucible.spi.services.ProjectSearchCriteria;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.crucible.spi.services.SearchCriteriaType;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecrurestplugin.common.data.NameData;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.fecrurestplugin.common.data.ProjectRestData;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.google.common.base.Function;
import com.sun.jersey.spi.resource.Singleton;

import java.net.URI;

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

/**
 * As a Jersey singleton, one instance serves all requests concurrently, so the class keeps no
 * per-request state and holds only the two final services set in the constructor.
 */
@Path("/rest-service-fecru/admin/projects")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Singleton
@InterceptorChain(AdminInterceptor.class)
public class ProjectResource {
    private final ProjectService projectService;
    private final PermissionSchemeService permissionSchemeService;

    @Autowired
    public ProjectResource(
            final ProjectService projectService,
            final PermissionSchemeService permissionSchemeService) {
        this.projectService = projectService;
        this.permissionSchemeService = permissionSchemeService;
    }

    /**
     * Any query parameter left out arrives as null and is passed to the criteria builder
     * unchanged; all four use PARTIAL_MATCH. The service pages the results using the injected
     * PageRequest, and each ProjectData on the page is converted before PageData wraps it.
     */
    @GET
    public Response list(
            @QueryParam("name") String namePart,
            @QueryParam("key") String keyPart,
            @QueryParam("defaultRepositoryName") String defaultRepositoryNamePart,
            @QueryParam("permissionSchemeName") String permissionSchemeNamePart,
            @Context final PageRequest pageRequest) {
        final Page<ProjectData> projectsData = projectService.searchProjects(
                ProjectSearchCriteria
                        .create(SearchCriteriaType.PARTIAL_MATCH)
                        .name(namePart)
                        .key(keyPart)
                        .defaultRepositoryName(defaultRepositoryNamePart)
                        .permissionSchemeName(permissionSchemeNamePart),
                pageRequest);
        final Page<ProjectRestData> projectsRestData =
                projectsData.transform(projectDataToProjectRestData());

        return Response.ok(PageData.create(projectsRestData)).build();
    }

    /**
     * Guard used before reads and mutations that need no project data; the message embeds the key
     * as given, e.g. "Project with key: ABC doesn't exist".
     */
    private void ensureProjectExists(final String key) {
        if (!projectService.exist(key)) {
            throw new NotFoundException(String.format("Project with key: %s doesn't exist", key));
        }
    }

    /**
     * Unlike ensureProjectExists, this fetches the project and treats a null result from
     * getProject as missing, so one call both checks existence and returns the data.
     */
    private ProjectData ensureProjectExistsAndReturn(final String key, final boolean excludeAllowedReviewers) {
        final ProjectData projectData = projectService.getProject(key, excludeAllowedReviewers);
        if (projectData != null) {
            return projectData;
        }
        throw new NotFoundException(String.format("Project with key: %s doesn't exist", key));
    }

    @GET
    @Path("/{key}")
    public Response get(@PathParam("key") final String key) {
        // Passes true for excludeAllowedReviewers; the converter copies no reviewer data, so
        // nothing in the response depends on them.
        final ProjectData projectData = ensureProjectExistsAndReturn(key, true);
        final ProjectRestData projectRestData =
                projectDataToProjectRestData().apply(projectData);

        return Response.ok(projectRestData).build();
    }

    /**
     * No existing key is given, so the built ProjectData has a null id. After creating, the
     * project is read back by the key from the request body, and the Location header is a relative
     * URI made from that key after URL encoding.
     */
    @POST
    public Response create(final ProjectRestData projectRestData) {
        projectService.create(projectRestDataToProjectData(null, projectRestData));
        final ProjectData createdProjectData = projectService.getProject(projectRestData.key);
        final ProjectRestData createdProjectRestData =
                projectDataToProjectRestData().apply(createdProjectData);
        return Response
                .created(URI.create(FishEyeURLEncoder.uriEncode(createdProjectRestData.key)))
                .entity(createdProjectRestData)
                .build();
    }

    /**
     * The id comes from the path key while the new key comes from the body, so a body key that
     * differs renames the project. For example, PUT on OLD with body key NEW keeps OLD's id, sets
     * key NEW, then reads the result back with getProject("NEW").
     */
    @PUT
    @Path("/{key}")
    public Response update(@PathParam("key") final String key, final ProjectRestData projectRestData) {
        ensureProjectExists(key);
        // A body without a key would otherwise send a null key to the service; filling it from the
        // stored project keeps the current key, and that key is also used for the read-back below.
        if (projectRestData.key == null) {
            projectRestData.key = ensureProjectExistsAndReturn(key, false).getKey();
        }
        projectService.update(projectRestDataToProjectData(key, projectRestData));
        final ProjectData updatedProjectData = projectService.getProject(projectRestData.key);
        final ProjectRestData updatedProjectRestData =
                projectDataToProjectRestData().apply(updatedProjectData);

        return Response.ok(updatedProjectRestData).build();
    }

    /**
     * The deleteProjectReviews query flag defaults to false when absent; success returns 204 with
     * no body.
     */
    @DELETE
    @Path("/{key}")
    public Response delete(
            @PathParam("key") final String key,
            @QueryParam("deleteProjectReviews") @DefaultValue("false") boolean deleteReviewsInProject) {
        ensureProjectExists(key);
        projectService.delete(key, deleteReviewsInProject);

        return Response.noContent().build();
    }

    /**
     * The service returns one page of user names, and each entry is wrapped as NameData so the
     * JSON matches the name body the PUT and DELETE on this path accept.
     */
    @GET
    @Path("/{key}/default-reviewer-users")
    public Response listDefaultReviewerUsers(
            @PathParam("key") final String key,
            @Context final PageRequest pageRequest) {
        ensureProjectExists(key);

        return Response.ok(
                PageData.create(
                        projectService.getProjectDefaultReviewerUsers(key, pageRequest)
                            .transform(NameData::create)
                        )
        ).build();
    }

    /**
     * The service's boolean decides the status: true gives 204 No Content, false gives 304 Not
     * Modified. The remaining add and delete handlers follow the same pattern.
     */
    @PUT
    @Path("/{key}/default-reviewer-users")
    public Response addDefaultReviewerUser(@PathParam("key") final String key, NameData userName) {
        ensureProjectExists(key);

        if (projectService.addProjectDefaultReviewerUser(key, userName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Reads the user name from the request body, so the client must send a body with the DELETE.
     */
    @DELETE
    @Path("/{key}/default-reviewer-users")
    public Response deleteDefaultReviewerUser(@PathParam("key") final String key, NameData userName) {
        ensureProjectExists(key);

        if (projectService.deleteProjectDefaultReviewerUser(key, userName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Same paging and NameData wrapping as the default reviewer users list, applied to group
     * names.
     */
    @GET
    @Path("/{key}/default-reviewer-groups")
    public Response defaultReviewerGroups(
            @PathParam("key") final String key, @Context final PageRequest pageRequest) {
        ensureProjectExists(key);

        return Response.ok(
                PageData.create(
                        projectService.getProjectDefaultReviewerGroups(key, pageRequest)
                            .transform(NameData::create))).build();
    }

    /**
     * A false result from the service yields 304 instead of an error, so callers see no failure
     * when the change isn't made.
     */
    @PUT
    @Path("/{key}/default-reviewer-groups")
    public Response addDefaultReviewerGroup(@PathParam("key") final String key, NameData groupName) {
        ensureProjectExists(key);

        if (projectService.addProjectDefaultReviewerGroup(key, groupName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    @DELETE
    @Path("/{key}/default-reviewer-groups")
    public Response deleteDefaultReviewerGroup(@PathParam("key") final String key, NameData groupName) {
        ensureProjectExists(key);

        if (projectService.deleteProjectDefaultReviewerGroup(key, groupName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Paged list of the project's allowed reviewer users, each wrapped as NameData.
     */
    @GET
    @Path("/{key}/allowed-reviewer-users")
    public Response allowedReviewerUsers(
            @PathParam("key") final String key, @Context final PageRequest pageRequest) {
        ensureProjectExists(key);

        return Response.ok(
                PageData.create(
                        projectService.getProjectAllowedReviewerUsers(key, pageRequest)
                                .transform(NameData::create))).build();
    }

    /**
     * Returns 204 when the service reports the user was added, otherwise 304.
     */
    @PUT
    @Path("/{key}/allowed-reviewer-users")
    public Response addAllowedReviewerUser(@PathParam("key") final String key, NameData userName) {
        ensureProjectExists(key);

        if (projectService.addProjectAllowedReviewerUser(key, userName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Returns 204 when the service reports the user was removed, otherwise 304.
     */
    @DELETE
    @Path("/{key}/allowed-reviewer-users")
    public Response deleteAllowedReviewerUser(@PathParam("key") final String key, NameData userName) {
        ensureProjectExists(key);

        if (projectService.deleteProjectAllowedReviewerUser(key, userName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Paged list of the project's allowed reviewer groups, each wrapped as NameData.
     */
    @GET
    @Path("/{key}/allowed-reviewer-groups")
    public Response allowedReviewerGroups(
            @PathParam("key") final String key, @Context final PageRequest pageRequest) {
        ensureProjectExists(key);

        return Response.ok(
                PageData.create(
                        projectService.getProjectAllowedReviewerGroups(key, pageRequest)
                            .transform(NameData::create))).build();
    }

    /**
     * Returns 204 when the service reports the group was added, otherwise 304.
     */
    @PUT
    @Path("/{key}/allowed-reviewer-groups")
    public Response addAllowedReviewerGroup(
            @PathParam("key") final String key, NameData groupName) {
        ensureProjectExists(key);

        if (projectService.addProjectAllowedReviewerGroup(key, groupName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Returns 204 when the service reports the group was removed, otherwise 304.
     */
    @DELETE
    @Path("/{key}/allowed-reviewer-groups")
    public Response deleteAllowedReviewerGroup(
            @PathParam("key") final String key, NameData groupName) {
        ensureProjectExists(key);

        if (projectService.deleteProjectAllowedReviewerGroup(key, groupName.name)) {
            return Response.noContent().build();
        }
        return Response.notModified().build();
    }

    /**
     * Both projects are checked before any move; the source is checked first, so if both are
     * missing the error names the source key.
     */
    @PUT
    @Path("/{sourceProjectKey}/move-reviews/{destinationProjectKey}")
    public Response moveAllReviews(
            @PathParam("sourceProjectKey") final String sourceProjectKey,
            @PathParam("destinationProjectKey") final String destinationProjectKey) {
        ensureProjectExists(sourceProjectKey);
        ensureProjectExists(destinationProjectKey);

        projectService.moveAllReviews(sourceProjectKey, destinationProjectKey);

        return Response.noContent().build();
    }

    /**
     * Builds a new anonymous Function on each call, so transform and direct apply share nothing
     * between requests. Field names differ between the two types: storeRevisions becomes
     * storeFileContentInReview and defaultDuration becomes defaultDurationInWeekDays. No reviewer
     * lists or id are copied.
     */
    private Function<ProjectData, ProjectRestData> projectDataToProjectRestData() {
        return new Function<ProjectData, ProjectRestData>() {

            @Override
            public ProjectRestData apply(final ProjectData projectData) {
                final ProjectRestData projectRestData = new ProjectRestData();
                projectRestData.key = projectData.getKey();
                projectRestData.name = projectData.getName();
                projectRestData.defaultRepositoryName = projectData.getDefaultRepositoryName();
                projectRestData.storeFileContentInReview = projectData.getStoreRevisions();
                projectRestData.permissionSchemeName = projectData.getPermissionSchemeName();
                projectRestData.moderatorEnabled = projectData.isModeratorEnabled();
                projectRestData.defaultModerator = projectData.getDefaultModerator();
                projectRestData.allowReviewersToJoin = projectData.isAllowReviewersToJoin();
                projectRestData.defaultDurationInWeekDays = projectData.getDefaultDuration();
                projectRestData.defaultObjectives = projectData.getDefaultObjectives();
                return projectRestData;
            }
        };
    }

    /**
     * A null existingProjectKey (create) leaves the id null; otherwise the id is looked up from
     * the existing key, not from the body key, which is what lets update change the key.
     */
    private ProjectData projectRestDataToProjectData(
            final String existingProjectKey,
            final ProjectRestData projectRestData) {
        final Integer id;
        if (existingProjectKey != null) {
            id = projectService.getProjectId(existingProjectKey);
        } else {
            id = null;
        }
        // The permission scheme is given by name in the body; its id is resolved through
        // permissionSchemeService, and both id and name are set on the builder.
        return ProjectData.ProjectDataBuilder.builder()
                .setId(id)
                .setProjectKey(projectRestData.key)
                .setName(projectRestData.name)
                .setDefaultRepositoryName(projectRestData.defaultRepositoryName)
                .setStoreRevisions(projectRestData.storeFileContentInReview)
                .setPermissionSchemeId(permissionSchemeService.getId(projectRestData.permissionSchemeName))
                .setPermissionSchemeName(projectRestData.permissionSchemeName)
                .setModeratorEnabled(projectRestData.moderatorEnabled)
                .setDefaultModerator(projectRestData.defaultModerator)
                .setAllowReviewersToJoin(projectRestData.allowReviewersToJoin)
                .setDefaultDuration(projectRestData.defaultDurationInWeekDays)
                .setDefaultObjectives(projectRestData.defaultObjectives)
                .build();
    }
}

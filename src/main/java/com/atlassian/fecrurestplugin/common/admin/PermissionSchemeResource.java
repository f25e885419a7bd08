/*
 * Exposes admin-only JSON REST endpoints that list, create, rename and delete permission schemes.
 * They also manage the users, groups, review roles, logged-in users and anonymous users attached
 * to each scheme, each paired with an action. AdminInterceptor runs before every method, and one
 * Jersey singleton instance serves all requests, holding only the two injected services. Each
 * method that takes a scheme name in the path first resolves it with
 * validatePermissionSchemeExists, which turns an unknown name into NotFoundException. It then
 * delegates to PermissionSchemeService or ProjectService and converts the returned SPI data into
 * REST beans with the private Function mappers. The association add and delete endpoints normalize
 * the action string first and answer 204 or 304 depending on the service's boolean result.
 */
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.crucible.spi.data.NamedPrincipalAssociationData;
import com.atlassian.crucible.spi.data.PermissionSchemeData;
import com.atlassian.crucible.spi.data.PrincipalAssociationData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.NamedPrincipalAssociationSearchCriteria;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.PermissionSchemeSearchCriteria;
import com.atlassian.crucible.spi.services.PermissionSchemeService;
import com.atlassian.crucible.spi.services.PrincipalAssociationSearchCriteria;
import com.atlassian.crucible.spi.services.ProjectSearchCriteria;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.fecrurestplugin.common.data.PermissionSchemeRestData;
import com.atlassian.fecrurestplugin.common.data.PrincipalAssociationRestData;
import com.atlassian.fecrurestplugin.util.AdminInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.google.common.base.Function;
import com.sun.jersey.spi.resource.Singleton;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

import static com.atlassian.crucible.spi.services.SearchCriteriaType.EXACT_MATCH;
import static com.atlassian.crucible.spi.services.SearchCriteriaType.PARTIAL_MATCH;
import static javax.ws.rs.core.Response.created;
import static javax.ws.rs.core.Response.noContent;
import static javax.ws.rs.core.Response.notModified;
import static javax.ws.rs.core.Response.ok;

@Path("/rest-service-fecru/admin/permission-schemes")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Singleton
@InterceptorChain(AdminInterceptor.class)
public class PermissionSchemeResource
{
    // Backs every scheme lookup, search, create, rename, delete and principal-association change
    // in this resource.
    private final PermissionSchemeService permissionSchemeService;
    // Used only by listProjects to find the projects that use a given scheme.
    private final ProjectService projectService;

    // Spring injects both services, and the resource keeps no per-request state in fields.
    @Autowired
    public PermissionSchemeResource(PermissionSchemeService permissionSchemeService,
                                    ProjectService projectService)
    {
        this.permissionSchemeService = permissionSchemeService;
        this.projectService = projectService;
    }

    // Lists schemes whose name partially matches the optional name query parameter, one page at a
    // time as described by the injected PageRequest, returning only each scheme's name.
    @GET
    public Response list(@QueryParam("name") String permissionSchemeNamePart, @Context PageRequest pageRequest)
    {
        Page<PermissionSchemeData> permissionSchemesData =
                permissionSchemeService.searchPermissionSchemes
                        (PermissionSchemeSearchCriteria.create(PARTIAL_MATCH).name(permissionSchemeNamePart), pageRequest);
        // Page.transform applies the mapper to each scheme on the page, giving a page of REST
        // beans.
        Page<PermissionSchemeRestData> permissionSchemeRestData =
                permissionSchemesData.transform(permissionSchemeDataToRestData());
        // PageData.create wraps the converted page as the JSON body of a 200 response.
        return ok(PageData.create(permissionSchemeRestData)).build();
    }
    

    // Returns one scheme's REST form, or fails with NotFoundException when no scheme has that
    // name.
    @GET
    @Path("/{name}")
    public Response get(@PathParam ("name") String permissionSchemeName)
    {
        PermissionSchemeData permissionScheme = validatePermissionSchemeExists(permissionSchemeName);
        PermissionSchemeRestData permissionSchemeRestData = permissionSchemeDataToRestData().apply(permissionScheme);
        return ok(permissionSchemeRestData).build();
    }
    
    @GET
    @Path("/{name}/projects")
    public Response listProjects(@PathParam ("name") String permissionSchemeName, @Context PageRequest pageRequest)
    {
        // Replaces the path value with the name returned by the lookup, so the exact-match project
        // search below uses the name as stored rather than as typed.
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        Page<ProjectData> projectsData = projectService.searchProjects
               (ProjectSearchCriteria.create(EXACT_MATCH).permissionSchemeName(permissionSchemeName), pageRequest);
        // Only each project's key is returned, so the response page holds strings rather than
        // project objects.
        Page<String> projectsKeys = projectsData.transform(new Function<ProjectData, String>()
        {
            @Override
            public String apply(ProjectData projectData)
            {
                return projectData.getKey();
            }
        });
        return ok(PageData.create(projectsKeys)).build();
    }
    
    // Lists the scheme's user associations, optionally narrowed by user name and action; the group
    // and review-role lists below follow the same steps and differ only in the service search
    // method called.
    @GET
    @Path("/{name}/users")
    public Response listUserPrincipalAssociation(@PathParam ("name") String permissionSchemeName, @QueryParam("name") String username,
                                           @QueryParam("action") String action, @Context PageRequest pageRequest)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        // Both filters come from optional query parameters, so either may be null when it is
        // omitted from the request.
        NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria =
                NamedPrincipalAssociationSearchCriteria.create().name(username).action(action);
        Page<NamedPrincipalAssociationData> usersPAsData = permissionSchemeService.searchUsersPrincipalAssociation
                (permissionSchemeName, namedPrincipalAssociationSearchCriteria, pageRequest);
        Page<PrincipalAssociationRestData> usersPAsRestData = usersPAsData.transform(namedPrincipalAssociationDataToRestData());
        return ok(PageData.create(usersPAsRestData)).build();
    }
    
    // Adds a user association from the JSON body to the scheme; a body action of "view" and one of
    // "action:view" both reach the service as "action:view".
    @PUT
    @Path("/{name}/users")
    public Response addPermissionSchemeUser (@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        // Normalizing mutates the request bean in place before conversion, so the converted object
        // carries the prefixed action.
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        // The service's boolean picks the status: true gives 204 No Content and false gives 304
        // Not Modified.
        if (permissionSchemeService.addPermissionSchemeUser(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }

    // Removes the user association matching the body's name and normalized action, with the same
    // 204/304 outcome as the add endpoint.
    @DELETE
    @Path("/{name}/users")
    public Response deletePermissionSchemeUser(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.deletePermissionSchemeUser(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }
    
    // Group counterpart of listUserPrincipalAssociation; here the name query parameter filters by
    // group name.
    @GET
    @Path("/{name}/groups")
    public Response listGroupPrincipalAssociation(@PathParam ("name") String permissionSchemeName, @QueryParam("name") String groupName,
                                           @QueryParam("action") String action, @Context PageRequest pageRequest)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria =
                NamedPrincipalAssociationSearchCriteria.create().name(groupName).action(action);
        Page<NamedPrincipalAssociationData> groupsPAsData = permissionSchemeService.searchGroupsPrincipalAssociation
                (permissionSchemeName, namedPrincipalAssociationSearchCriteria, pageRequest);
        Page<PrincipalAssociationRestData> groupsPAsRestData = groupsPAsData.transform(namedPrincipalAssociationDataToRestData());
        return ok(PageData.create(groupsPAsRestData)).build();
    }

    // Adds a group association, following the same normalize, convert and 204/304 steps as the
    // user endpoint.
    @PUT
    @Path("/{name}/groups")
    public Response addPermissionSchemeGroup (@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.addPermissionSchemeGroup(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }

    // Removes a group association with the same steps as deletePermissionSchemeUser.
    @DELETE
    @Path("/{name}/groups")
    public Response deletePermissionSchemeGroup(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.deletePermissionSchemeGroup(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }

    // Lists review-role associations, filtered by the optional role name and action.
    @GET
    @Path("/{name}/review-roles")
    public Response listRolesPrincipalAssociation(@PathParam ("name") String permissionSchemeName, @QueryParam("name") String roleName,
                                           @QueryParam("action") String action, @Context PageRequest pageRequest)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        NamedPrincipalAssociationSearchCriteria namedPrincipalAssociationSearchCriteria =
                NamedPrincipalAssociationSearchCriteria.create().name(roleName).action(action);
        Page<NamedPrincipalAssociationData> rolesPAsData = permissionSchemeService.searchRolesPrincipalAssociation
                (permissionSchemeName, namedPrincipalAssociationSearchCriteria, pageRequest);
        Page<PrincipalAssociationRestData> rolesPAsRestData = rolesPAsData.transform(namedPrincipalAssociationDataToRestData());
        return ok(PageData.create(rolesPAsRestData)).build();
    }
    
    // Adds a review-role association after normalizing the body's action, answering 204 or 304
    // from the service result.
    @PUT
    @Path("/{name}/review-roles")
    public Response addPermissionSchemeReviewRole (@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.addPermissionSchemeReviewRole(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }

    // Removes a review-role association with the same normalize, convert and 204/304 steps.
    @DELETE
    @Path("/{name}/review-roles")
    public Response deletePermissionSchemeRole(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.deletePermissionSchemeRole(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }
    
    // Logged-in users carry no name filter, so only the action narrows this list, and each result
    // holds only an action.
    @GET
    @Path("/{name}/logged-in-users")
    public Response listLoggedUsersPrincipalAssociation(@PathParam ("name") String permissionSchemeName,
                                           @QueryParam("action") String action, @Context PageRequest pageRequest)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        PrincipalAssociationSearchCriteria principalAssociationSearchCriteria =
                PrincipalAssociationSearchCriteria.create().action(action);
        Page<PrincipalAssociationData> loggedUsersPAsData = permissionSchemeService.searchLoggedUsersPrincipalAssociation
                (permissionSchemeName, principalAssociationSearchCriteria, pageRequest);
        // This mapper copies only the action, leaving each bean's name unset.
        Page<PrincipalAssociationRestData> loggedUsersPAsRestData = loggedUsersPAsData.transform(principalAssociationDataToRestData());
        return ok(PageData.create(loggedUsersPAsRestData)).build();
    }

    // Adds a logged-in-users entry for the body's normalized action, answering 204 or 304 from the
    // service result.
    @PUT
    @Path("/{name}/logged-in-users")
    public Response addPermissionSchemeLoggedUsers(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        // The named association built by the converter is passed where the service takes a
        // PrincipalAssociationData, so any name in the body travels with it.
        PrincipalAssociationData principalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.addPermissionSchemeLoggedUsers(permissionSchemeName, principalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }

    // Removes the logged-in-users entry for the body's normalized action, answering 204 or 304
    // from the service result.
    @DELETE
    @Path("/{name}/logged-in-users")
    public Response deletePermissionSchemeLoggedUsers(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.deletePermissionSchemeLoggedUsers(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }
    
    // Anonymous counterpart of the logged-in-users list: filtered only by action, with results
    // carrying only an action.
    @GET
    @Path("/{name}/anonymous-users")
    public Response listAnonymousUsersPrincipalAssociation(@PathParam ("name") String permissionSchemeName,
                                           @QueryParam("action") String action, @Context PageRequest pageRequest)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        PrincipalAssociationSearchCriteria principalAssociationSearchCriteria =
                PrincipalAssociationSearchCriteria.create().action(action);
        Page<PrincipalAssociationData> anonymousUsersPAsData = permissionSchemeService.searchAnonymousUsersPrincipalAssociation
                (permissionSchemeName, principalAssociationSearchCriteria, pageRequest);
        Page<PrincipalAssociationRestData> anonymousUsersPAsRestData = anonymousUsersPAsData.transform(principalAssociationDataToRestData());
        return ok(PageData.create(anonymousUsersPAsRestData)).build();
    }

    // Adds an anonymous-users entry for the body's normalized action, answering 204 or 304 from
    // the service result.
    @PUT
    @Path("/{name}/anonymous-users")
    public Response addPermissionSchemeAnonymousUsers(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        PrincipalAssociationData principalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.addPermissionSchemeAnonymousUsers(permissionSchemeName, principalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }

    // Removes the anonymous-users entry for the body's normalized action, answering 204 or 304
    // from the service result.
    @DELETE
    @Path("/{name}/anonymous-users")
    public Response deletePermissionSchemeAnonymousUsers(@PathParam("name") String permissionSchemeName, PrincipalAssociationRestData principalAssociationRestData)
    {
        permissionSchemeName = validatePermissionSchemeExists(permissionSchemeName).getName();
        principalAssociationRestData.action = normalizeActionName(principalAssociationRestData.action);
        NamedPrincipalAssociationData namedPrincipalAssociationData = principalAssociationRestDataToData(principalAssociationRestData);
        if (permissionSchemeService.deletePermissionSchemeAnonymousUsersLoggedUsers(permissionSchemeName, namedPrincipalAssociationData))
        {
            return noContent().build();
        }
        else return notModified().build();
    }
    
    // Creates a scheme named by the body, either from the body alone or as a copy of the scheme
    // named in the copyFrom query parameter. It then re-reads the scheme and answers 201 Created
    // with its REST form.
    @POST
    public Response create (PermissionSchemeRestData permissionSchemeRestData, @QueryParam("copyFrom") String permissionSchemeNameCopyFrom)
    {
        // A present copyFrom takes priority, and the source must exist or NotFoundException ends
        // the request before anything is created.
        if (permissionSchemeNameCopyFrom != null)
        {
            permissionSchemeNameCopyFrom = validatePermissionSchemeExists(permissionSchemeNameCopyFrom).getName();
            permissionSchemeService.createFrom(permissionSchemeNameCopyFrom, permissionSchemeRestData.name);
        }
        else
        {
            // Only the name is carried over from the body into the new scheme.
            PermissionSchemeData permissionSchemeData = permissionSchemeRestDataToData(permissionSchemeRestData);
            permissionSchemeService.create(permissionSchemeData);
        }
        // Reads the scheme back by the requested name so the response reflects what the service
        // stored.
        PermissionSchemeData createdPermissionScheme = permissionSchemeService.findByName(permissionSchemeRestData.name);
        PermissionSchemeRestData createdPermissionSchemeRestData = permissionSchemeDataToRestData().apply(createdPermissionScheme);
        // The Location header is the scheme name URL-encoded as a relative URI; encoding first
        // keeps characters such as spaces from making URI.create throw.
        return created(URI.create(FishEyeURLEncoder.uriEncode(createdPermissionSchemeRestData.name))).entity(createdPermissionSchemeRestData).build();
    }

    // Renames a scheme when the body carries a different name and otherwise changes nothing;
    // either way it answers 200 with the scheme as re-read from the service.
    @PUT
    @Path("/{name}")
    public Response update(@PathParam ("name") String name, PermissionSchemeRestData permissionSchemeRestData)
    {
        name = validatePermissionSchemeExists(name).getName();
        // Example: PUT on scheme A with {"name":"B"} renames A to B and returns B, while a body
        // with no name, or with "A", skips the rename.
        if (permissionSchemeRestData.name != null && !name.equals(permissionSchemeRestData.name))
        {
            permissionSchemeService.rename(name, permissionSchemeRestData.name);
        }
        else
        {
            // Fills the body's name with the current name so the re-read below finds the unchanged
            // scheme instead of looking up null.
            permissionSchemeRestData.name = name;
        }
        PermissionSchemeData updatedPermissionSchemeData = permissionSchemeService.findByName(permissionSchemeRestData.name);
        PermissionSchemeRestData updatedPermissionSchemeRestData = permissionSchemeDataToRestData().apply(updatedPermissionSchemeData);
        return ok(updatedPermissionSchemeRestData).build();
    }
    
    // Deletes an existing scheme and answers 204; an unknown name raises NotFoundException
    // instead.
    @DELETE
    @Path("/{name}")
    public Response delete(@PathParam ("name") String name)
    {
        name = validatePermissionSchemeExists(name).getName();
        permissionSchemeService.delete(name);
        return noContent().build();
    }
    
    // Adds the "action:" prefix to a bare action name: "view" becomes "action:view", while
    // "action:view", any other value containing a colon, and null pass through unchanged.
    private String normalizeActionName(String actionName)
    {
        if (actionName != null && !actionName.contains(":") && !actionName.startsWith("action:"))
        {
            return "action:" + actionName;
        }
        else return  actionName;
    }


    // Looks a scheme up by name and returns it, so callers both check existence and obtain the
    // stored name from one call.
    private PermissionSchemeData validatePermissionSchemeExists(String name) throws NotFoundException
    {
        
        PermissionSchemeData permissionSchemeData = permissionSchemeService.findByName(name);
        if (permissionSchemeData != null)
        {
            return permissionSchemeData;
        }
        // Every path-based endpoint reports an unknown scheme through this exception, whose
        // message embeds the requested name.
        throw new NotFoundException(String.format("Permission scheme with name: %s doesn't exist", name));
    }
    
    // Builds an SPI scheme from the REST bean, copying only the name.
    private PermissionSchemeData permissionSchemeRestDataToData(PermissionSchemeRestData permissionSchemeRestData)
    {
        PermissionSchemeData permissionSchemeData = new PermissionSchemeData();
        permissionSchemeData.setName(permissionSchemeRestData.name);
        return permissionSchemeData;
    }

    // Returns a new mapper on each call that copies only the name from an SPI scheme into a REST
    // bean; it is used for pages via transform and for single schemes via apply.
    private Function<PermissionSchemeData, PermissionSchemeRestData> permissionSchemeDataToRestData()
    {
        return new Function<PermissionSchemeData, PermissionSchemeRestData>()
        {
            @Override
            public PermissionSchemeRestData apply(PermissionSchemeData permissionSchemeData)
            {
                PermissionSchemeRestData permissionSchemeRestData = new PermissionSchemeRestData();
                permissionSchemeRestData.name = permissionSchemeData.getName();
                return permissionSchemeRestData;
            }
        };
    }
    
    // Copies name and action from the request bean, and callers normalize the action before
    // calling. The result also serves the logged-in and anonymous endpoints, since it is
    // assignable to PrincipalAssociationData.
    private NamedPrincipalAssociationData principalAssociationRestDataToData(PrincipalAssociationRestData principalAssociationRestData)
    {
        NamedPrincipalAssociationData namedPrincipalAssociationData = new NamedPrincipalAssociationData();
        namedPrincipalAssociationData.setName(principalAssociationRestData.name);
        namedPrincipalAssociationData.setAction(principalAssociationRestData.action);
        return namedPrincipalAssociationData;
    }
    
    // Maps a named association back to REST form with both name and action, for the user, group
    // and review-role lists.
    private Function<NamedPrincipalAssociationData, PrincipalAssociationRestData> namedPrincipalAssociationDataToRestData()
    {
        return new Function<NamedPrincipalAssociationData, PrincipalAssociationRestData>()
        {
            @Override
            public PrincipalAssociationRestData apply(NamedPrincipalAssociationData namedPrincipalAssociationData)
            {
                PrincipalAssociationRestData principalAssociationRestData = new PrincipalAssociationRestData();
                principalAssociationRestData.name = namedPrincipalAssociationData.getName();
                principalAssociationRestData.action = namedPrincipalAssociationData.getAction();
                return principalAssociationRestData;
            }
        };
    }
    
    // Maps an unnamed association to REST form with only its action, for the logged-in and
    // anonymous lists.
    private Function<PrincipalAssociationData, PrincipalAssociationRestData> principalAssociationDataToRestData()
    {
        return new Function<PrincipalAssociationData, PrincipalAssociationRestData>()
        {
            @Override
            public PrincipalAssociationRestData apply(PrincipalAssociationData principalAssociationData)
            {
                PrincipalAssociationRestData principalAssociationRestData = new PrincipalAssociationRestData();
                principalAssociationRestData.action = principalAssociationData.getAction();
                return principalAssociationRestData;
            }
        };
    }
}

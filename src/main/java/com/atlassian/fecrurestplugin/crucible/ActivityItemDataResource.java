/*
 * Serves a JSON GET endpoint that lists a review's activity items one page at a time. list builds
 * search criteria from the review's perm id, the optional type filters and an optional
 * createdAfter timestamp checked by parseDate. It passes these criteria with the page request to
 * the injected ActivityItemDataService and wraps the returned Page in PageData.
 */
package com.atlassian.fecrurestplugin.crucible;

import com.atlassian.fecru.activityitem.ActivityItemData;
import com.atlassian.fecru.activityitem.ActivityItemDataService;
import com.atlassian.fecru.activityitem.ActivityItemSearchCriteria;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecrurestplugin.common.data.PageData;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.spi.resource.Singleton;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * REST resource for browsing review activity feed items.
 */
@Path("/rest-service")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Singleton
@AnonymousAllowed
@Scanned
public class ActivityItemDataResource {

    // The service is supplied through constructor injection.
    @Autowired
    public ActivityItemDataResource(@ComponentImport ActivityItemDataService activityItemDataService) {
        this.activityItemDataService = activityItemDataService;
    }

    @ComponentImport
    private ActivityItemDataService activityItemDataService;

    // The type parameter can be repeated, for example ?type=A&type=B, to filter on several types;
    // if it is left out, JAX-RS supplies an empty list.
    @GET
    @Path("/reviews/{permId}/activityitems")
    public Response list(@PathParam("permId") String permId
            , @QueryParam("type") List<ActivityItemDataService.Type> types
            , @QueryParam("createdAfter") String createdAfter
            , @Context PageRequest pageRequest) {

        // An absent createdAfter becomes null, and a malformed one fails here before the service
        // is called.
        final ActivityItemSearchCriteria activityItemSearchCriteria =
                ActivityItemSearchCriteria.create(permId)
                .types(types).createdAfter(parseDate(createdAfter, "createdAfter"));

        final Page<ActivityItemData> activityItemsPage = activityItemDataService.list(activityItemSearchCriteria, pageRequest);
        // Returns 200 with the page wrapped in PageData.
        return Response.ok(PageData.create(activityItemsPage)).build();
    }

    // Returns null for a missing value, so the filter is optional.
    private static ZonedDateTime parseDate(String date, String paramName) {
        if (date == null) {
            return null;
        }

        try {
            // ISO_ZONED_DATE_TIME requires an offset, so a local date-time without one fails to
            // parse.
            return ZonedDateTime.parse(date, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        } catch (DateTimeParseException e) {
            // The message names the parameter, the rejected value and the expected formatter so
            // that callers can correct the request; the parse exception is not attached as the
            // cause.
            throw new IllegalArgumentException(String.format("Incorrect date format for: %s, got: %s " +
                    "which does not match with: %s", paramName, date,
                    DateTimeFormatter.ISO_ZONED_DATE_TIME.toString()));
        }
    }
}

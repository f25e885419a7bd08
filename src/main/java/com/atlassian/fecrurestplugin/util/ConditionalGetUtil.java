package com.atlassian.fecrurestplugin.util;

import com.atlassian.crucible.spi.rpc.ConditionalGet;

import java.util.Date;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Answers a GET from the request's preconditions: 304 when the caller's copy is current, else 200
 * with the entity and its Last-Modified and ETag headers.
 */
public final class ConditionalGetUtil
{
    private ConditionalGetUtil()
    {
    }

    public static <T> Response doConditionalGet(Request request, ConditionalGet<T> get) throws Exception
    {
        // Read before doGet, so a write during doGet is not hidden behind a later date.
        final Date lastModified = get.getLastModified();
        final EntityTag eTag = get.getETag() == null ? null : new EntityTag(get.getETag());
        Response.ResponseBuilder preconditions = null;
        if (lastModified != null && eTag != null)
        {
            preconditions = request.evaluatePreconditions(lastModified, eTag);
        }
        else if (lastModified != null)
        {
            preconditions = request.evaluatePreconditions(lastModified);
        }
        else if (eTag != null)
        {
            preconditions = request.evaluatePreconditions(eTag);
        }
        if (preconditions != null)
        {
            return preconditions.build();
        }
        final Response.ResponseBuilder ok = Response.ok(get.doGet());
        if (lastModified != null)
        {
            ok.lastModified(lastModified);
        }
        if (eTag != null)
        {
            ok.tag(eTag);
        }
        return ok.build();
    }
}

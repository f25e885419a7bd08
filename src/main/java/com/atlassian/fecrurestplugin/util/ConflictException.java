/*
 * Unchecked JAX-RS exception whose response is 409 with an ErrorBody coded Conflict.
 */
package com.atlassian.fecrurestplugin.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Answers 409 with an ErrorBody.
 */
public class ConflictException extends WebApplicationException
{
    public ConflictException(String message)
    {
        super(Response.status(Response.Status.CONFLICT).entity(new ErrorBody("Conflict", message)).build());
    }

    /**
     * The ErrorBody takes the cause's message, which may be null, and the cause stays attached to
     * the exception.
     */
    public ConflictException(Throwable cause)
    {
        super(cause, Response.status(Response.Status.CONFLICT).entity(new ErrorBody("Conflict", cause.getMessage())).build());
    }
}

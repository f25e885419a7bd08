/*
 * Unchecked JAX-RS exception whose response is 400 with an ErrorBody coded BadRequest; getMessage
 * returns the given text from the message field.
 */
package com.atlassian.fecrurestplugin.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Answers 400 with an ErrorBody.
 */
public class BadRequestException extends WebApplicationException
{
    private final String message;

    public BadRequestException(String message)
    {
        super(Response.status(Response.Status.BAD_REQUEST).entity(new ErrorBody("BadRequest", message)).build());
        this.message = message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}

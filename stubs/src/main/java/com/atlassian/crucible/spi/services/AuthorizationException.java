// Stand-in for the host's AuthorizationException.
package com.atlassian.crucible.spi.services;

public class AuthorizationException extends RuntimeException
{
    public AuthorizationException(String message)
    {
        super(message);
    }
}

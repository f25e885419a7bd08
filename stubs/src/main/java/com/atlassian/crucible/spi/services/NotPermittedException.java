// Stand-in for the host's NotPermittedException.
package com.atlassian.crucible.spi.services;

public class NotPermittedException extends RuntimeException
{
    public NotPermittedException(String message)
    {
        super(message);
    }
}

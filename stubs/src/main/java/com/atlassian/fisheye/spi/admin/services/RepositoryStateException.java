// Stand-in for the host's RepositoryStateException.
package com.atlassian.fisheye.spi.admin.services;

/** The repository's state (disabled, not running) does not allow the command. */
public class RepositoryStateException extends IllegalStateException
{
    public RepositoryStateException(String message)
    {
        super(message);
    }
}

// Stand-in for the host's RepositoryConfigException.
package com.atlassian.fisheye.spi.admin.services;

public class RepositoryConfigException extends Exception
{
    public RepositoryConfigException(String message)
    {
        super(message);
    }
}

// Stand-in for the host's RepositoryState.
package com.atlassian.fisheye.spi.admin.data;

public enum RepositoryState
{
    STOPPED, RUNNING
}

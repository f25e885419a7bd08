// Stand-in for the host's RepositoryPermissionType.
package com.atlassian.fisheye.spi.admin.services;

public enum RepositoryPermissionType
{
    READ, ADMIN
}

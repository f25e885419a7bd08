// Stand-in for the host's GlobalPermissionType.
package com.atlassian.fisheye.user.permissions;

public enum GlobalPermissionType
{
    LOGIN,
    CREATE_REVIEWS,
    CREATE_PROJECTS
}

// Stand-in for the host's AuthenticationStyle.
package com.atlassian.fisheye.spi.admin.data;

public enum AuthenticationStyle
{
    PASSWORD, KEY
}

// Stand-in for the host's HasAuthenticationData.
package com.atlassian.fisheye.spi.admin.data;

public interface HasAuthenticationData
{
    AuthenticationData getAuthentication();

    void setAuthentication(AuthenticationData authentication);
}

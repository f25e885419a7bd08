// Stand-in for the host's AuthenticationData.
package com.atlassian.fisheye.spi.admin.data;

public class AuthenticationData
{
    private AuthenticationStyle authenticationStyle;
    private String password;
    private String keyName;

    public AuthenticationStyle getAuthenticationStyle()
    {
        return authenticationStyle;
    }

    public void setAuthenticationStyle(AuthenticationStyle authenticationStyle)
    {
        this.authenticationStyle = authenticationStyle;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /** Name of the key pair in the SshKeyService; null means the repository's name. */
    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }
}

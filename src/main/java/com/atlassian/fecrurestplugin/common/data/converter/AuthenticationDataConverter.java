/*
 * Turns a REST authentication request into the host's AuthenticationData for one repository,
 * choosing password or key style from authType. For key style the key name is always the
 * repository name, and a private key sent with the request is stored in SshKeyService under that
 * same name, so the returned data points at the stored key. Any other authType, including null,
 * throws IllegalArgumentException before anything is stored.
 */
package com.atlassian.fecrurestplugin.common.data.converter;

import com.atlassian.fecrurestplugin.common.data.KeyAuthenticationRestData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;

/**
 * Builds the host's authentication of a git or hg repository. A private key given with key
 * authentication is kept in the key service under the repository's name.
 */
public final class AuthenticationDataConverter {

    private final SshKeyService sshKeyService;

    public AuthenticationDataConverter(SshKeyService sshKeyService) {
        this.sshKeyService = sshKeyService;
    }

    public AuthenticationData from(final KeyAuthenticationRestData auth, final String repositoryName) {
        final AuthenticationData authenticationData = new AuthenticationData();
        // The constant comes first, so a null authType makes equals return false and reaches the
        // exception instead of throwing NullPointerException.
        if (KeyAuthenticationRestData.AUTH_TYPE_PASSWORD.equals(auth.authType)) {
            authenticationData.setAuthenticationStyle(AuthenticationStyle.PASSWORD);
            authenticationData.setPassword(auth.password);
        } else if (KeyAuthenticationRestData.AUTH_TYPE_KEY.equals(auth.authType)) {
            authenticationData.setAuthenticationStyle(AuthenticationStyle.KEY);
            authenticationData.setKeyName(repositoryName);
            // With no private key sent, nothing is written to the key service, but the key name is
            // still set to the repository name.
            if (auth.isPrivateKeySet()) {
                sshKeyService.storePrivateKey(repositoryName, auth.privateKey);
            }
        } else {
            throw new IllegalArgumentException(String.format("Unknown auth.authType: %s. Possible values: [%s, %s]",
                    auth.authType, KeyAuthenticationRestData.AUTH_TYPE_PASSWORD, KeyAuthenticationRestData.AUTH_TYPE_KEY));
        }
        return authenticationData;
    }
}

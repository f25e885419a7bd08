package com.atlassian.fecrurestplugin.common.data;

import static com.google.common.base.Preconditions.checkArgument;

import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Authentication of git and hg repositories: authType "password" uses password; authType "key"
 * uses an ssh key pair, whose private key may be given here and whose public key is only ever
 * returned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyAuthenticationRestData implements Serializable {

    public static final String AUTH_TYPE_PASSWORD = "password";
    public static final String AUTH_TYPE_KEY = "key";

    public String authType;
    public String password;
    public String privateKey;
    public String publicKey;

    /**
     * Null for null authentication data. The private key stays in the key service, so it is never
     * read back.
     */
    public static KeyAuthenticationRestData createFrom(final AuthenticationData authenticationData) {
        if (authenticationData == null) {
            return null;
        }
        final KeyAuthenticationRestData data = new KeyAuthenticationRestData();
        data.authType = authenticationData.getAuthenticationStyle() == AuthenticationStyle.KEY ? AUTH_TYPE_KEY : AUTH_TYPE_PASSWORD;
        data.password = authenticationData.getPassword();
        return data;
    }

    @JsonIgnore
    public boolean isAuthTypeSet() {
        return authType != null;
    }

    @JsonIgnore
    public boolean isPasswordSet() {
        return password != null;
    }

    @JsonIgnore
    public boolean isPrivateKeySet() {
        return privateKey != null;
    }

    @JsonIgnore
    public boolean isPublicKeySet() {
        return publicKey != null;
    }

    public void merge(final KeyAuthenticationRestData update) {
        if (update.isAuthTypeSet()) {
            this.authType = update.authType;
        }
        if (update.isPasswordSet()) {
            this.password = update.password;
        }
        if (update.isPrivateKeySet()) {
            this.privateKey = update.privateKey;
        }
        if (update.isPublicKeySet()) {
            this.publicKey = update.publicKey;
        }
    }

    public void validate() {
        checkArgument(!this.isAuthTypeSet() || AUTH_TYPE_PASSWORD.equals(this.authType) || AUTH_TYPE_KEY.equals(this.authType),
                "auth.authType must be %s or %s: %s", AUTH_TYPE_PASSWORD, AUTH_TYPE_KEY, this.authType);
    }

    /**
     * Clears the password and the private key. The public key is no secret and stays.
     */
    public void removeCredentials() {
        this.password = null;
        this.privateKey = null;
    }
}

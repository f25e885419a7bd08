/*
 * Carries an svn or p4 user name and password for JSON/XML binding, where a null field means "not
 * given". merge copies only the given fields of an update onto this object, so a partial request
 * changes just what it names. removeCredentials drops the password before the data is sent back.
 */
package com.atlassian.fecrurestplugin.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * User name and password of svn and p4 repositories.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicAuthenticationRestData implements Serializable {

    public String username;
    public String password;

    public static BasicAuthenticationRestData create(final String username, final String password) {
        final BasicAuthenticationRestData data = new BasicAuthenticationRestData();
        data.username = username;
        data.password = password;
        return data;
    }

    @JsonIgnore
    public boolean isUsernameSet() {
        return username != null;
    }

    @JsonIgnore
    public boolean isPasswordSet() {
        return password != null;
    }

    /**
     * A null field in update cannot clear a value here, since null counts as not given; update
     * itself must not be null.
     */
    public void merge(final BasicAuthenticationRestData update) {
        if (update.isUsernameSet()) {
            this.username = update.username;
        }
        if (update.isPasswordSet()) {
            this.password = update.password;
        }
    }

    public void removeCredentials() {
        this.password = null;
    }
}

/*
 * Holds three optional access flags with a fluent builder: create returns an instance with all
 * fields null, and each setter stores its value and returns this so calls can be chained.
 */
package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Access settings of a repository, or of the server's defaults (useDefaults null). A null field in
 * a request leaves the setting unchanged.
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
@JsonIgnoreProperties (ignoreUnknown = true)
public class RepositoryPermissionsRestData
{
    public Boolean useDefaults;
    public Boolean allowAnonymous;
    public Boolean allowLoggedIn;

    // Example: create().useDefaults(false).allowAnonymous(true) leaves allowLoggedIn null, so a
    // request built this way leaves that setting unchanged.
    public static RepositoryPermissionsRestData create()
    {
        return new RepositoryPermissionsRestData();
    }

    public RepositoryPermissionsRestData useDefaults(final Boolean useDefaults)
    {
        this.useDefaults = useDefaults;
        return this;
    }

    public RepositoryPermissionsRestData allowAnonymous(final Boolean allowAnonymous)
    {
        this.allowAnonymous = allowAnonymous;
        return this;
    }

    public RepositoryPermissionsRestData allowLoggedIn(final Boolean allowLoggedIn)
    {
        this.allowLoggedIn = allowLoggedIn;
        return this;
    }
}

package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * How a repository is kept up to date: the server's defaults, or its own polling interval (and,
 * for cvs, the cvs block).
 */
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
@JsonIgnoreProperties (ignoreUnknown = true)
public class RepositoryUpdatesRestData
{
    public Boolean useDefaults;
    public String pollingInterval;
    public CvsUpdatesRestData cvs;

    public RepositoryUpdatesRestData useDefaults(final Boolean useDefaults)
    {
        this.useDefaults = useDefaults;
        return this;
    }

    public RepositoryUpdatesRestData pollingInterval(final String pollingInterval)
    {
        this.pollingInterval = pollingInterval;
        return this;
    }
}

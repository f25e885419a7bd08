package com.atlassian.fecrurestplugin.common.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Stands for a repository that could not be converted: name and type where they could be read,
 * and the error.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorRepositoryRestData extends RepositoryRestData {

    public String error;

    public ErrorRepositoryRestData() {
    }

    public ErrorRepositoryRestData(final String message, final Exception e) {
        this.error = message != null ? message : e.getClass().getName();
    }

    /**
     * The type may be missing here, and no nested block is ever set.
     */
    @Override
    public void removeCredentials() {
        if (isTypeSet()) {
            super.removeCredentials();
        }
    }
}

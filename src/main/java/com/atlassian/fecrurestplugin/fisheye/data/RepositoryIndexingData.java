/*
 * One repository's name, display name, state, enabled flag and indexing status as an XML root,
 * serialized field by field. The full constructor only copies its arguments; the no-argument one
 * leaves fields null or false for JAXB.
 */
package com.atlassian.fecrurestplugin.fisheye.data;

import com.atlassian.fisheye.spi.admin.data.IndexingStatus;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The indexing status of one repository.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoryIndexingData
{
    public String name;
    public String displayName;
    public RepositoryDataFE.RepositoryState state;
    public boolean enabled;
    public IndexingStatus indexingStatus;

    public RepositoryIndexingData()
    {
    }

    public RepositoryIndexingData(String name, String displayName, RepositoryDataFE.RepositoryState state, boolean enabled,
                                  IndexingStatus indexingStatus)
    {
        this.name = name;
        this.displayName = displayName;
        this.state = state;
        this.enabled = enabled;
        this.indexingStatus = indexingStatus;
    }
}

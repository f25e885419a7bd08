/*
 * The contents of one directory as an XML root named directoryListing: the listed path, its
 * subdirectories as SCMDirectory entries and its files as SCMFile entries. Lists are kept as
 * given, so a null list stays null.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "directoryListing")
@XmlAccessorType(XmlAccessType.FIELD)
public class SCMDirectoryListing
{
    public String path;
    public List<SCMDirectory> directories;
    public List<SCMFile> files;

    public SCMDirectoryListing()
    {
    }

    public SCMDirectoryListing(String path, List<SCMDirectory> directories, List<SCMFile> files)
    {
        this.path = path;
        this.directories = directories;
        this.files = files;
    }
}

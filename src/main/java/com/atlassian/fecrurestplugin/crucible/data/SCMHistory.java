/*
 * A file's history as an XML root named history: the path to display and its revisions as
 * SCMVersionedEntity entries, in the order the caller builds the list.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "history")
@XmlAccessorType(XmlAccessType.FIELD)
public class SCMHistory
{
    public String displayPath;
    public List<SCMVersionedEntity> revisions;

    public SCMHistory()
    {
    }

    public SCMHistory(String displayPath, List<SCMVersionedEntity> revisions)
    {
        this.displayPath = displayPath;
        this.revisions = revisions;
    }
}

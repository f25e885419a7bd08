/*
 * REST form of one changeset, serialized field by field: its own link, csid, date, author, comment
 * and the versioned entities it touched.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changeset")
@XmlAccessorType(XmlAccessType.FIELD)
public class SCMChangeSet
{
    public String self;
    public String csid;
    public Date date;
    public String author;
    public String comment;
    public List<SCMVersionedEntity> revisions;

    public SCMChangeSet()
    {
    }

    public SCMChangeSet(String self, String csid, Date date, String author, String comment,
                        List<SCMVersionedEntity> revisions)
    {
        this.self = self;
        this.csid = csid;
        this.date = date;
        this.author = author;
        this.comment = comment;
        this.revisions = revisions;
    }

    /**
     * Gives base plus rest-service/repositories-v1/change/<repository>/<csid> through
     * SCMVersionedEntity.link; a null csid leaves the link ending in a slash.
     */
    public static String createSelfLink(URI base, String repository, String csid)
    {
        return SCMVersionedEntity.link(base, "change", repository, csid);
    }
}

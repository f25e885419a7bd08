/*
 * A directory at a revision, serialized as detailedDirectory; it adds only its own root name to
 * SCMVersionedEntity, and NON_NULL keeps unset fields, such as unexpanded details, out of the
 * JSON.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement(name = "detailedDirectory")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SCMDetailedDirectory extends SCMVersionedEntity
{
    public SCMDetailedDirectory()
    {
    }

    public SCMDetailedDirectory(String path, String revision, String self, Details details, DiffRevision diffRevision,
                                String history)
    {
        super(path, revision, self, details, diffRevision, history);
    }
}

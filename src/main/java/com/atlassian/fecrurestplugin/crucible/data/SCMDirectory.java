/*
 * One directory entry of a listing, holding its path and the link that browses it, serialized
 * field by field.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "directory")
@XmlAccessorType(XmlAccessType.FIELD)
public class SCMDirectory
{
    public String self;
    public String path;

    public SCMDirectory()
    {
    }

    public SCMDirectory(String self, String path)
    {
        this.self = self;
        this.path = path;
    }

    /** The link that browses the directory. */
    public static String createSelfLink(URI base, String repository, String path)
    {
        // A path holding slashes is appended whole, so a/b adds two segments; characters not
        // allowed in a URI path are percent-encoded by link.
        return SCMVersionedEntity.link(base, "browse", repository, path);
    }
}

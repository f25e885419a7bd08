/*
 * A path at a revision with its self and history links and optional details and diff revision;
 * SCMFile and SCMDetailedDirectory extend it. Its static link method builds every link in these
 * data classes, the other builders passing it a resource word and segments. NON_NULL leaves null
 * fields out of the JSON, so details and diffRevision disappear while unset.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A path at a revision. Details and DiffRevision stay empty until expanded.
 */
@XmlRootElement(name = "versionedEntity")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SCMVersionedEntity
{
    public String path;
    public String revision;
    public String self;
    public Details details;
    public DiffRevision diffRevision;
    public String history;

    public SCMVersionedEntity()
    {
    }

    public SCMVersionedEntity(String path, String revision, String self, Details details, DiffRevision diffRevision,
                              String history)
    {
        this.path = path;
        this.revision = revision;
        this.self = self;
        this.details = details;
        this.diffRevision = diffRevision;
        this.history = history;
    }

    /**
     * No resource word here: base plus
     * rest-service/repositories-v1/<repository>/<revision>/<path>, e.g. repo, 5 and a.txt end in
     * repo/5/a.txt.
     */
    public static String createSelfLink(URI base, String repository, String path, String revision)
    {
        return link(base, repository, revision, path);
    }

    /** An absolute link to this plugin's repository resource: base, the resource path, then the segments. */
    static String link(URI base, String... segments)
    {
        // The path is relative, so resolve keeps base only up to its last slash: a base ending in
        // a slash keeps its last segment, one without loses it.
        StringBuilder path = new StringBuilder("rest-service/repositories-v1");
        for (String segment : segments)
        {
            // A null segment becomes empty, so segments repo then null end the path in repo/ and a
            // null in the middle leaves a double slash.
            path.append('/').append(segment == null ? "" : segment);
        }
        try
        {
            // The multi-argument URI constructor percent-encodes characters illegal in a path,
            // such as a space as %20, and getRawPath returns that encoded text so resolve gets a
            // valid reference.
            return base.resolve(new URI(null, null, path.toString(), null).getRawPath()).toString();
        }
        catch (URISyntaxException e)
        {
            // Rethrown unchecked so the link builders need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /** The revision's properties, filled by expand(). */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Details
    {
        /**
         * Each property is written as its own prop element.
         */
        @XmlElement(name = "prop")
        public List<Property> props;

        public void expand()
        {
        }
    }

    /** The link to the revision this one differs from, filled by expand(). */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class DiffRevision
    {
        public String diffRevision;

        public void expand()
        {
        }
    }

    /**
     * One key and value of a revision's details.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Property
    {
        public String key;
        public String value;

        public Property()
        {
        }

        public Property(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }
}

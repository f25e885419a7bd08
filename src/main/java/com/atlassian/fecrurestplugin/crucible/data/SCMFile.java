/*
 * A file at a revision, with optional content next to the versioned fields, plus static builders
 * for the file's history, content and diff links, all going through SCMVersionedEntity.link.
 */
package com.atlassian.fecrurestplugin.crucible.data;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SCMFile extends SCMVersionedEntity
{
    public String content;

    public SCMFile()
    {
    }

    public SCMFile(String path, String revision, String self, Details details, DiffRevision diffRevision,
                   String history, String content)
    {
        super(path, revision, self, details, diffRevision, history);
        this.content = content;
    }

    /**
     * Segment order is history, repository, revision, path: path a/b.txt at revision 5 in repo
     * gives base plus rest-service/repositories-v1/history/repo/5/a/b.txt.
     */
    public static String createHistoryLink(URI base, String repository, String path, String revision)
    {
        return link(base, "history", repository, revision, path);
    }

    public static String createContentLink(URI base, String repository, String path, String revision)
    {
        return link(base, "content", repository, revision, path);
    }

    /**
     * The diff link equals the self link: repository, revision and path with no resource word
     * between them.
     */
    public static String createDiffLink(URI base, String repository, String path, String revision)
    {
        return createSelfLink(base, repository, path, revision);
    }
}

// Stand-in for the host's SCMRepository.
package com.atlassian.crucible.scm;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.crucible.model.Principal;
import standin.Repo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class SCMRepository implements HasDirectoryBrowser, HasChangelogBrowser
{
    private final Repo repo;

    public SCMRepository(Repo repo)
    {
        this.repo = repo;
    }

    public String getName()
    {
        return repo.name;
    }

    Repo getRepo()
    {
        return repo;
    }

    public DirectoryBrowser getDirectoryBrowser()
    {
        return new DirectoryBrowser(this);
    }

    public ChangelogBrowser getChangelogBrowser()
    {
        return new ChangelogBrowser(this);
    }

    /** The file or directory at a revision (a changeset id), or null when it is not there. */
    public RevisionData getRevisionData(Principal principal, RevisionKey key)
    {
        int index = repo.indexOf(key.getRevision());
        if (index < 0)
        {
            return null;
        }
        String path = Repo.clean(key.getPath());
        Map<String, String> details = fileDetails(path, index);
        if (details == null && repo.isDirectoryAt(path, index))
        {
            details = new LinkedHashMap<String, String>();
            details.put("filetype", "dir");
        }
        return details == null ? null : new RevisionData(details);
    }

    public void streamContents(Principal principal, RevisionKey key, OutputStream out) throws IOException
    {
        int index = repo.indexOf(key.getRevision());
        String path = Repo.clean(key.getPath());
        String content = index < 0 ? null : repo.filesAt(index).get(path);
        if (content == null && (index < 0 || fileDetails(path, index) == null))
        {
            throw new NotFoundException(key.toString());
        }
        // a revision that deletes the file has no content
        out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
    }

    /** The revision before the one the key's file has at that point, or null. */
    public RevisionKey getDiffRevisionKey(Principal principal, RevisionKey key)
    {
        String path = Repo.clean(key.getPath());
        int current = repo.lastChange(path, repo.indexOf(key.getRevision()));
        if (current < 0)
        {
            return null;
        }
        int previous = repo.lastChange(path, current - 1);
        if (previous < 0 || "deleted".equals(repo.changeset(previous).change(path).action))
        {
            return null;
        }
        return new RevisionKey(path, repo.changeset(previous).id);
    }

    /**
     * Details of the file's revision in effect at the changeset index: null when the file is not
     * there (a deletion counts only at the changeset that deletes it).
     */
    Map<String, String> fileDetails(String path, int index)
    {
        int at = repo.lastChange(path, index);
        if (at < 0)
        {
            return null;
        }
        Repo.Changeset cs = repo.changeset(at);
        Repo.Change change = cs.change(path);
        if ("deleted".equals(change.action) && at != index)
        {
            return null;
        }
        Map<String, String> details = new LinkedHashMap<String, String>();
        details.put("filetype", "file");
        details.put("state", change.action);
        details.put("csid", cs.id);
        details.put("author", cs.author);
        details.put("date", Instant.ofEpochMilli(cs.date).toString());
        details.put("comment", cs.comment);
        details.put("size", String.valueOf(change.content.getBytes(StandardCharsets.UTF_8).length));
        return details;
    }

    int requireIndex(String csid)
    {
        int index = repo.indexOf(csid);
        if (index < 0)
        {
            throw new NotFoundException("Changeset " + csid + " not found in " + repo.name);
        }
        return index;
    }
}

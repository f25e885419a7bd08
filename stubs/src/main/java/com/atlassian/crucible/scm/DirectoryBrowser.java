// Stand-in for the host's DirectoryBrowser.
package com.atlassian.crucible.scm;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.crucible.model.Principal;
import standin.Repo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class DirectoryBrowser
{
    private final SCMRepository scm;

    public DirectoryBrowser(SCMRepository scm)
    {
        this.scm = scm;
    }

    /** The directories directly inside path at head. */
    public List<DirectorySummary> listDirectories(Principal principal, String path)
    {
        String dir = requireDirectory(path);
        TreeSet<String> names = new TreeSet<String>();
        for (String file : scm.getRepo().filesAt(scm.getRepo().head()).keySet())
        {
            String rest = child(file, dir);
            if (rest != null && rest.contains("/"))
            {
                names.add(rest.substring(0, rest.indexOf('/')));
            }
        }
        List<DirectorySummary> dirs = new ArrayList<DirectorySummary>();
        for (String name : names)
        {
            dirs.add(new DirectorySummary(dir.isEmpty() ? name : dir + "/" + name));
        }
        return dirs;
    }

    /** The files directly inside path at head, each at its head revision. */
    public List<FileSummary> listFiles(Principal principal, String path)
    {
        String dir = requireDirectory(path);
        Repo repo = scm.getRepo();
        List<FileSummary> files = new ArrayList<FileSummary>();
        for (String file : repo.filesAt(repo.head()).keySet())
        {
            String rest = child(file, dir);
            if (rest != null && !rest.contains("/"))
            {
                String csid = repo.changeset(repo.lastChange(file, repo.head())).id;
                files.add(new FileSummary(new RevisionKey(file, csid),
                        new RevisionData(scm.fileDetails(file, repo.head()))));
            }
        }
        return files;
    }

    /** The revisions of path (a file or directory) up to revision, newest first; null when there are none. */
    public FileHistory getFileHistory(Principal principal, String path, String revision)
    {
        Repo repo = scm.getRepo();
        String p = Repo.clean(path);
        List<Integer> touching = repo.touching(p, scm.requireIndex(revision));
        if (touching.isEmpty())
        {
            return null;
        }
        FileHistory history = new FileHistory(p);
        for (int i = touching.size() - 1; i >= 0; i--)
        {
            int index = touching.get(i);
            RevisionData data = scm.getRevisionData(principal, new RevisionKey(p, repo.changeset(index).id));
            history.add(new RevisionKey(p, repo.changeset(index).id), data == null ? new RevisionData() : data);
        }
        return history;
    }

    private String requireDirectory(String path)
    {
        String dir = Repo.clean(path);
        if (!scm.getRepo().isDirectoryAt(dir, scm.getRepo().head()))
        {
            throw new NotFoundException("Directory \"" + dir + "\" not found in " + scm.getName());
        }
        return dir;
    }

    private static String child(String file, String dir)
    {
        if (dir.isEmpty())
        {
            return file;
        }
        return file.startsWith(dir + "/") ? file.substring(dir.length() + 1) : null;
    }
}

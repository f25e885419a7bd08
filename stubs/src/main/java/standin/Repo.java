// Stand-in's own: one repository's content.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Repo
{
    public final String name;
    /** cvs, svn, git, hg or p4 */
    public final String type;
    /** oldest first */
    public final List<Changeset> changesets = new ArrayList<Changeset>();
    /** when this content was loaded or made, to the second: the Last-Modified of the repository */
    public final long modified = System.currentTimeMillis() / 1000 * 1000;

    public Repo(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public static class Changeset
    {
        public String id;
        public String author;
        public long date;
        public String comment;
        public String branch;
        public List<Change> changes = new ArrayList<Change>();

        public Change change(String path)
        {
            for (Change change : changes)
            {
                if (change.path.equals(path))
                {
                    return change;
                }
            }
            return null;
        }
    }

    public static class Change
    {
        public String path;
        /** added, modified or deleted */
        public String action;
        public String content;
    }

    /** Strips leading and trailing slashes: "" is the root. */
    public static String clean(String path)
    {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/"))
        {
            p = p.substring(1);
        }
        while (p.endsWith("/"))
        {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** True when path is dir itself or lies below it. */
    public static boolean under(String path, String dir)
    {
        return dir.isEmpty() || path.equals(dir) || path.startsWith(dir + "/");
    }

    public synchronized int indexOf(String csid)
    {
        for (int i = 0; i < changesets.size(); i++)
        {
            if (changesets.get(i).id.equals(csid))
            {
                return i;
            }
        }
        return -1;
    }

    public synchronized Changeset changeset(int index)
    {
        return index < 0 || index >= changesets.size() ? null : changesets.get(index);
    }

    public synchronized int head()
    {
        return changesets.size() - 1;
    }

    /** The files (path to text) present after the changeset at index. */
    public synchronized Map<String, String> filesAt(int index)
    {
        Map<String, String> files = new TreeMap<String, String>();
        for (int i = 0; i <= index && i < changesets.size(); i++)
        {
            for (Change change : changesets.get(i).changes)
            {
                if ("deleted".equals(change.action))
                {
                    files.remove(change.path);
                }
                else
                {
                    files.put(change.path, change.content == null ? "" : change.content);
                }
            }
        }
        return files;
    }

    /** True when dir is a directory (the root included) after the changeset at index. */
    public synchronized boolean isDirectoryAt(String dir, int index)
    {
        if (dir.isEmpty())
        {
            return true;
        }
        for (String path : filesAt(index).keySet())
        {
            if (path.startsWith(dir + "/"))
            {
                return true;
            }
        }
        return false;
    }

    /** Indexes of the changesets up to index that touch path or anything below it, oldest first. */
    public synchronized List<Integer> touching(String path, int index)
    {
        List<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i <= index && i < changesets.size(); i++)
        {
            for (Change change : changesets.get(i).changes)
            {
                if (under(change.path, path))
                {
                    found.add(i);
                    break;
                }
            }
        }
        return found;
    }

    /** Index of the newest changeset up to index that changes exactly this file, or -1. */
    public synchronized int lastChange(String path, int index)
    {
        for (int i = Math.min(index, changesets.size() - 1); i >= 0; i--)
        {
            if (changesets.get(i).change(path) != null)
            {
                return i;
            }
        }
        return -1;
    }
}

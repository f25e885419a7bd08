// Stand-in's own: every repository's content (changesets and files), loaded from the seed file.
package standin;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class Repos
{
    private final Map<String, Repo> repos = new TreeMap<String, Repo>();

    public synchronized List<String> names()
    {
        return new ArrayList<String>(repos.keySet());
    }

    public synchronized Repo get(String name)
    {
        return name == null ? null : repos.get(name);
    }

    public synchronized Repo create(String name, String type)
    {
        Repo repo = new Repo(name, type);
        repos.put(name, repo);
        return repo;
    }

    public synchronized void remove(String name)
    {
        repos.remove(name);
    }

    /**
     * Reads the seed file: {"repositories": [{"name", "type", "changesets": [{"id", "author",
     * "date" (ISO-8601 with offset), "comment", "branch", "added": {path: text},
     * "modified": {path: text}, "deleted": [path]}]}]}, changesets oldest first.
     */
    public synchronized void load(File file) throws IOException
    {
        JsonNode root = new ObjectMapper().readTree(file);
        for (JsonNode r : root.path("repositories"))
        {
            Repo repo = new Repo(text(r, "name", true), text(r, "type", true));
            Set<String> ids = new HashSet<String>();
            Set<String> present = new HashSet<String>();
            for (JsonNode c : r.path("changesets"))
            {
                Repo.Changeset cs = new Repo.Changeset();
                cs.id = text(c, "id", true);
                if (!ids.add(cs.id))
                {
                    throw new IOException(repo.name + ": changeset " + cs.id + " given twice");
                }
                cs.author = text(c, "author", false);
                try
                {
                    cs.date = OffsetDateTime.parse(text(c, "date", true)).toInstant().toEpochMilli();
                }
                catch (DateTimeParseException e)
                {
                    throw new IOException(repo.name + "@" + cs.id + ": " + e.getMessage());
                }
                cs.comment = text(c, "comment", false);
                cs.branch = text(c, "branch", false);
                addChanges(repo, cs, c.path("added"), "added", present);
                addChanges(repo, cs, c.path("modified"), "modified", present);
                for (JsonNode d : c.path("deleted"))
                {
                    addChange(repo, cs, d.getTextValue(), "deleted", null, present);
                }
                repo.changesets.add(cs);
            }
            repos.put(repo.name, repo);
        }
    }

    private static void addChanges(Repo repo, Repo.Changeset cs, JsonNode files, String action, Set<String> present)
        throws IOException
    {
        for (Iterator<Map.Entry<String, JsonNode>> it = files.getFields(); it.hasNext(); )
        {
            Map.Entry<String, JsonNode> e = it.next();
            addChange(repo, cs, e.getKey(), action, e.getValue().getTextValue(), present);
        }
    }

    private static void addChange(Repo repo, Repo.Changeset cs, String path, String action, String content,
                                  Set<String> present) throws IOException
    {
        String p = Repo.clean(path);
        if (p.isEmpty() || ("added".equals(action) == present.contains(p)))
        {
            throw new IOException(repo.name + "@" + cs.id + ": cannot mark \"" + path + "\" " + action);
        }
        if ("deleted".equals(action))
        {
            present.remove(p);
        }
        else
        {
            present.add(p);
        }
        Repo.Change change = new Repo.Change();
        change.path = p;
        change.action = action;
        change.content = content == null ? "" : content;
        cs.changes.add(change);
    }

    private static String text(JsonNode node, String field, boolean required) throws IOException
    {
        JsonNode value = node.get(field);
        if (value == null || value.isNull())
        {
            if (required)
            {
                throw new IOException("seed: \"" + field + "\" missing in " + node);
            }
            return null;
        }
        return value.asText();
    }
}

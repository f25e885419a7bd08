// Stand-in for the host's RevisionCache.
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.BlameInfo;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import standin.Repo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class RevisionCache<T extends ChangeSet>
{
    private final Repo repo;

    public RevisionCache(Repo repo)
    {
        this.repo = repo;
    }

    /** The file's revision in effect at the key's changeset, or null when the file is not there. */
    public FileRevision getFileRevision(RevInfoKey key)
    {
        int index = repo.indexOf(key.getRevision());
        String path = key.getPath().toString();
        if (index < 0 || !repo.filesAt(index).containsKey(path))
        {
            return null;
        }
        return new FileRevision(path, repo.changeset(repo.lastChange(path, index)).id);
    }

    /**
     * Each line of the file at the key's changeset goes to the oldest revision from which it is
     * unchanged: walking the file's revisions, a line kept by the diff keeps its revision.
     */
    public Optional<Blame> getBlame(RevInfoKey key, boolean calculate)
    {
        int index = repo.indexOf(key.getRevision());
        String path = key.getPath().toString();
        if (!calculate || index < 0)
        {
            return Optional.empty();
        }
        List<String> lines = Collections.emptyList();
        List<Integer> owners = new ArrayList<Integer>();
        for (int i = 0; i <= index; i++)
        {
            Repo.Change change = repo.changeset(i).change(path);
            if (change == null)
            {
                continue;
            }
            List<String> next = "deleted".equals(change.action) ? Collections.<String>emptyList() : lines(change.content);
            owners = keptOwners(lines, owners, next, !"added".equals(change.action), i);
            lines = next;
        }
        List<BlameChunk> chunks = new ArrayList<BlameChunk>();
        for (int start = 0; start < owners.size(); )
        {
            int end = start;
            while (end < owners.size() && owners.get(end).equals(owners.get(start)))
            {
                end++;
            }
            Repo.Changeset cs = repo.changeset(owners.get(start));
            chunks.add(new BlameChunk(new BlameInfo(cs.id, cs.author, new Date(cs.date)), start, start, end - start));
            start = end;
        }
        return Optional.of(new Blame(chunks));
    }

    /** Owners of next's lines: a line matched (longest common subsequence) to an old line keeps its owner. */
    private static List<Integer> keptOwners(List<String> old, List<Integer> owners, List<String> next, boolean keep, int current)
    {
        int n = old.size();
        int m = next.size();
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0 && keep; i--)
        {
            for (int j = m - 1; j >= 0; j--)
            {
                lcs[i][j] = old.get(i).equals(next.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        Integer[] result = new Integer[m];
        Arrays.fill(result, current);
        for (int i = 0, j = 0; i < n && j < m && keep; )
        {
            if (old.get(i).equals(next.get(j)))
            {
                result[j++] = owners.get(i++);
            }
            else if (lcs[i + 1][j] >= lcs[i][j + 1])
            {
                i++;
            }
            else
            {
                j++;
            }
        }
        return new ArrayList<Integer>(Arrays.asList(result));
    }

    private static List<String> lines(String content)
    {
        List<String> lines = new ArrayList<String>(Arrays.asList(content.split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
        {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }
}

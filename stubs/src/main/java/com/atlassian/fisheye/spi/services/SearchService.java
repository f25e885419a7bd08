// Stand-in for the host's SearchService.
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData.SearchResultColumnType;
import standin.Repo;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in's query is plain text, matched case-insensitively against paths and changeset comments. */
public class SearchService
{
    private final RepositoryService repositoryService;
    private final ReviewService reviewService;

    public SearchService(RepositoryService repositoryService, ReviewService reviewService)
    {
        this.repositoryService = repositoryService;
        this.reviewService = reviewService;
    }

    /**
     * Unlike FishEye's SearchService, which runs the query string as an EyeQL query, this stub
     * never parses it and only looks for the text itself.
     */
    public List<FileRevisionKeyData> query(String repository, String query)
    {
        return query(repository, query, Integer.MAX_VALUE);
    }

    /** File revisions whose path or changeset comment holds the text, newest first, at most max. */
    public List<FileRevisionKeyData> query(String repository, String query, int max)
    {
        List<FileRevisionKeyData> found = new ArrayList<FileRevisionKeyData>();
        for (Hit hit : hits(repository, query, max))
        {
            found.add(new FileRevisionKeyData(hit.change.path, hit.changeset.id));
        }
        return found;
    }

    public TabularQueryResultData queryAsRows(String repository, String query)
    {
        return queryAsRows(repository, query, Integer.MAX_VALUE);
    }

    /** The same hits as rows: path, revision, author, date, comment, branches, and the changeset's changes. */
    public TabularQueryResultData queryAsRows(String repository, String query, int max)
    {
        // The seven columns here are the same for every query, unlike FishEye, where the return
        // clause of an EyeQL query decides which columns the rows carry.
        TabularQueryResultData data = new TabularQueryResultData(
                Arrays.asList("path", "revision", "author", "date", "comment", "branches", "changes"),
                Arrays.asList(SearchResultColumnType.STRING, SearchResultColumnType.STRING, SearchResultColumnType.STRING,
                        SearchResultColumnType.DATE, SearchResultColumnType.STRING, SearchResultColumnType.STRING_LIST,
                        SearchResultColumnType.MAP_LIST));
        for (Hit hit : hits(repository, query, max))
        {
            Repo.Changeset cs = hit.changeset;
            List<Map<String, String>> changes = new ArrayList<Map<String, String>>();
            for (Repo.Change change : cs.changes)
            {
                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("path", change.path);
                map.put("action", change.action);
                changes.add(map);
            }
            data.addRow(Arrays.<Object>asList(hit.change.path, cs.id, cs.author,
                    Instant.ofEpochMilli(cs.date).atOffset(ZoneOffset.UTC), cs.comment,
                    cs.branch == null ? Collections.<String>emptyList() : Collections.singletonList(cs.branch), changes));
        }
        return data;
    }

    public List<ReviewData> getReviewsForChangeset(String repository, String csid)
    {
        repositoryService.getContent(repository);
        return reviewService.reviewsHoldingChangeset(repository, csid);
    }

    public Map<String, List<ReviewData>> getReviewsForChangesets(String repository, Set<String> csids)
    {
        Map<String, List<ReviewData>> found = new LinkedHashMap<String, List<ReviewData>>();
        for (String csid : csids)
        {
            found.put(csid, getReviewsForChangeset(repository, csid));
        }
        return found;
    }

    /** the matching changes, newest changeset first */
    private List<Hit> hits(String repository, String query, int max)
    {
        Repo repo = repositoryService.getContent(repository);
        String text = query == null ? "" : query.toLowerCase();
        List<Hit> hits = new ArrayList<Hit>();
        for (int i = repo.head(); i >= 0 && hits.size() < max; i--)
        {
            Repo.Changeset cs = repo.changeset(i);
            boolean commentMatches = cs.comment != null && cs.comment.toLowerCase().contains(text);
            for (Repo.Change change : cs.changes)
            {
                if (hits.size() < max && (commentMatches || change.path.toLowerCase().contains(text)))
                {
                    hits.add(new Hit(cs, change));
                }
            }
        }
        return hits;
    }

    private static class Hit
    {
        final Repo.Changeset changeset;
        final Repo.Change change;

        Hit(Repo.Changeset changeset, Repo.Change change)
        {
            this.changeset = changeset;
            this.change = change;
        }
    }
}

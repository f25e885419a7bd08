/*
 * Builds the REST body of a changeset search. calculateChangesetMaxReturn gives the count needed
 * to cover the requested range, and getExpandableChangesetsData turns a fetched list into
 * RestChangeset entries, slicing by that range and adding revisions or reviews as expand asks.
 * Both read expand the same way: items strips spaces and splits on commas, then range and expands
 * match each item against CHANGESETS. Results, ExpandableChangesets, RestChangeset and Revisions
 * are the nested serialized shapes.
 */
package com.atlassian.fecrurestplugin.util;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.services.SearchService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * REST form of found changesets. The expand parameter is a comma-separated list of dotted paths;
 * "changesets[FROM:TO]" picks the changesets FROM to TO (from 0), "changesets.revisions" adds each
 * changeset's file revisions and "changesets.reviews" the reviews holding it.
 */
public final class ChangesetHelper
{
    /**
     * Groups 1 and 2 are FROM and TO, group 3 the dotted rest: changesets[2:4].revisions gives 2,
     * 4 and .revisions, while changesets.reviews gives null, null and .reviews.
     */
    private static final Pattern CHANGESETS = Pattern.compile("changesets(?:\\[(\\d+):(\\d+)\\])?(\\..*)?");

    private ChangesetHelper()
    {
    }

    /** How many changesets expand asks for: TO + 1 of the range on the changesets segment, else 0. */
    public static int calculateChangesetMaxReturn(String expand)
    {
        // changesets[2:4] gives 5, enough to hold indexes 0 to 4; no range, or TO below FROM,
        // gives 0.
        int[] range = range(expand);
        return range == null ? 0 : range[1] + 1;
    }

    public static ExpandableChangesets getExpandableChangesetsData(List<ChangesetDataFE> changesets, String expand,
                                                                   SearchService searchService,
                                                                   boolean acrossRepositories)
    {
        // Both flags and the range come from the same expand string, so one item such as
        // changesets[0:9].revisions sets a range and revisions together.
        boolean revisions = expands(expand, "revisions");
        boolean reviews = expands(expand, "reviews");
        int[] range = range(expand);
        List<RestChangeset> result = new ArrayList<RestChangeset>();
        // Without a range every changeset is taken; with one, i runs from FROM to TO and stops
        // early at the list's end, so changesets[2:4] on three changesets yields only index 2 and
        // FROM past the end yields none.
        for (int i = range == null ? 0 : range[0]; i < changesets.size() && (range == null || i <= range[1]); i++)
        {
            ChangesetDataFE cs = changesets.get(i);
            RestChangeset rest = new RestChangeset(cs, acrossRepositories);
            // Revisions is always set and its size is the file revision count even when the list
            // stays null because revisions was not expanded.
            rest.revisions = new Revisions(cs.getFileRevisionCount(), revisions ? cs.getFileRevisions() : null);
            if (reviews)
            {
                // One search per changeset, made only when reviews is expanded.
                rest.reviews = searchService.getReviewsForChangeset(cs.getRepositoryName(), cs.getCsid());
            }
            result.add(rest);
        }
        return new ExpandableChangesets(result);
    }

    private static int[] range(String expand)
    {
        for (String item : items(expand))
        {
            Matcher m = CHANGESETS.matcher(item);
            // Only the first item carrying a range counts; later ranges are ignored.
            if (m.matches() && m.group(1) != null)
            {
                // Digits beyond int range make parseInt throw NumberFormatException.
                int from = Integer.parseInt(m.group(1));
                int to = Integer.parseInt(m.group(2));
                // An inverted range such as [4:2] counts as no range, so every changeset is
                // returned.
                return to < from ? null : new int[] {from, to};
            }
        }
        return null;
    }

    private static boolean expands(String expand, String part)
    {
        for (String item : items(expand))
        {
            Matcher m = CHANGESETS.matcher(item);
            // A part matches exactly or as the start of a deeper path: changesets.revisions and
            // changesets.revisions.x both expand revisions, changesets.revisionsX does not.
            if (m.matches() && m.group(3) != null && (m.group(3).equals("." + part) || m.group(3).startsWith("." + part + ".")))
            {
                return true;
            }
        }
        return false;
    }

    private static String[] items(String expand)
    {
        // Only spaces are removed, so "changesets, changesets.reviews" parses as two items; a null
        // expand gives no items, hence no range and no expansion.
        return expand == null ? new String[0] : expand.replace(" ", "").split(",");
    }

    /**
     * Root named results holding one ExpandableChangesets.
     */
    @XmlRootElement(name = "results")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Results
    {
        public ExpandableChangesets changesets;

        public Results()
        {
        }

        public Results(ExpandableChangesets changesets)
        {
            this.changesets = changesets;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ExpandableChangesets
    {
        public int size;
        @XmlElement(name = "changeset")
        public List<RestChangeset> changeset;

        public ExpandableChangesets()
        {
        }

        public ExpandableChangesets(List<RestChangeset> changeset)
        {
            // size counts the entries in this list after slicing, not every changeset found.
            this.size = changeset.size();
            this.changeset = changeset;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class RestChangeset
    {
        /** set only when the changesets span several repositories */
        public String repositoryName;
        public String csid;
        public String displayId;
        public Date date;
        public String author;
        public String comment;
        @XmlElement(name = "branch")
        public List<String> branches;
        @XmlElement(name = "p4JobId")
        public List<String> p4JobIds;
        public Revisions revisions;
        /** only when expanded */
        @XmlElement(name = "review")
        public List<ReviewData> reviews;

        public RestChangeset()
        {
        }

        /**
         * repositoryName stays null unless acrossRepositories, so NON_NULL drops it from JSON;
         * branches are copied into a new list, a null set staying null, while p4JobIds keeps the
         * list as returned.
         */
        RestChangeset(ChangesetDataFE cs, boolean acrossRepositories)
        {
            Set<String> branchSet = cs.getBranches();
            this.repositoryName = acrossRepositories ? cs.getRepositoryName() : null;
            this.csid = cs.getCsid();
            this.displayId = cs.getDisplayId();
            this.date = cs.getDate();
            this.author = cs.getAuthor();
            this.comment = cs.getComment();
            this.branches = branchSet == null ? null : new ArrayList<String>(branchSet);
            this.p4JobIds = cs.getP4JobIds();
        }
    }

    /** The file revisions' count, and the revisions themselves only when expanded. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Revisions
    {
        public int size;
        @XmlElement(name = "fileRevisionKey")
        public List<FileRevisionKeyData> revision;

        public Revisions()
        {
        }

        Revisions(int size, List<FileRevisionKeyData> revision)
        {
            this.size = size;
            this.revision = revision;
        }
    }
}

/*
 * Exposes FishEye search over REST: single-repository queries that return file revision keys or
 * tabular rows, a cross-repository search of commit comments, and lookups of the reviews linked to
 * changesets. The four single-repository endpoints each pass ConditionalGetUtil.doConditionalGet
 * the injected Request and an anonymous FeSingleRepoConditionalGet bound to the repository, and
 * run their search inside its doGet. The nested static classes are JAXB-annotated response
 * wrappers that turn search results into XML or JSON shapes. Their equals, hashCode and toString
 * methods share the null-tolerant helpers at the bottom of the class. The services the endpoints
 * use are injected once through the constructor and are only read afterwards.
 */
package com.atlassian.fecrurestplugin.fisheye;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.rpc.util.RestMapElement;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecrurestplugin.util.ChangesetHelper;
import com.atlassian.fecrurestplugin.util.ConditionalGetUtil;
import com.atlassian.fecrurestplugin.util.TemporalAccessorSerializer;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData;
import com.atlassian.fisheye.spi.data.TabularQueryResultData.SearchResultColumnType;
import com.atlassian.fisheye.spi.rpc.FeSingleRepoConditionalGet;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.SearchService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4ChangeSet;
import com.evbevex.fisheye.rep.CrossRepositorySearcher;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.google.common.base.Strings;
import com.sun.jersey.spi.resource.Singleton;

import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every endpoint below is served under this base path, reads and writes XML or JSON unless a
 * method narrows it, and carries the anonymous-access annotation at class level.
 */
@Path("/rest-service-fe/search-v1")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@AnonymousAllowed
@Singleton
public class RestSearchServiceFE {

    // Upper bound on items for crossRepositoryQuery; a limit of 250 derived from expand is cut
    // down to 100.
    public static final int MAX_CHANGESETS = 100;
    // Limit used by crossRepositoryQuery when ChangesetHelper derives 0 from the expand parameter.
    public static final int DEFAULT_CHANGESETS = 30;
    private final SearchService searchService;
    private final RepositoryService repositoryService;
    private final EffectiveUserProvider effectiveUserProvider;
    private final CrossRepositorySearcher crossRepositorySearcher;
    // Filled in by the framework; handed to doConditionalGet by each single-repository endpoint.
    @Context
    private Request request;
    // Used only by crossRepositoryQuery to build the file revision iterators of each changeset.
    private SPIUtils spiUtils;

    // Response body of getQuery: the matching file revision keys, each marshalled as a
    // fileRevisionKey element.
    @XmlRootElement
    public static class FileRevisionKeyList {
        @XmlElement(name = "fileRevisionKey")
        public List<FileRevisionKeyData> fileRevisions = null;

        public FileRevisionKeyList() {
        }

        public FileRevisionKeyList(List<FileRevisionKeyData> fileRevisions) {
            this.fileRevisions = fileRevisions;
        }

        /**
         * The varargs array is cloned before wrapping, so later writes to the caller's array do
         * not reach this list; Arrays.asList gives a fixed-size list.
         */
        public static FileRevisionKeyList of(FileRevisionKeyData... fileRevisions) {
            return new FileRevisionKeyList(Arrays.asList(fileRevisions.clone()));
        }

        public static FileRevisionKeyList empty() {
            // Gives an empty fixed-size list rather than a null one.
            return of();
        }

        /**
         * Equality is by list contents in order; any other type compares unequal.
         */
        public boolean equals(Object o) {
            if (!(o instanceof FileRevisionKeyList)) return false;
            FileRevisionKeyList other = (FileRevisionKeyList) o;
            return other.fileRevisions.equals(fileRevisions);
        }

        public int hashCode() {
            return getHashCode(fileRevisions);
        }

        public String toString() {
            return getToString(fileRevisions);
        }
    }


    // Response body of getReviewsForChangesets: one ReviewDataList per changeset, nested inside a
    // changesets wrapper element.
    @XmlRootElement(name = "reviewsForChangesets")
    public static class ReviewDataListsForChangesets {
        @XmlElementWrapper(name = "changesets")
        @XmlElement(name = "changeset")
        private List<ReviewDataList> reviewDataList = new ArrayList<ReviewDataList>();

        /**
         * Returns the result of List.add, which for an ArrayList is true.
         */
        public boolean add(ReviewDataList list) {
            return reviewDataList.add(list);
        }

        public boolean equals(Object o) {
            if (!(o instanceof ReviewDataListsForChangesets)) return false;
            ReviewDataListsForChangesets other = (ReviewDataListsForChangesets) o;
            return other.reviewDataList.equals(reviewDataList);
        }

        public int hashCode() {
            return getHashCode(reviewDataList);
        }

        public String toString() {
            return getToString(reviewDataList);
        }
    }

    // One changeset's reviews, paired with the changeset ID the caller asked about.
    @XmlRootElement(name = "reviewsForChangeset")
    public static class ReviewDataList {
        @XmlElementWrapper(name = "reviews")
        @XmlElement(name = "review")
        private List<ReviewData> reviewData = null;
        @XmlElement(name = "changesetId")
        private String changesetId;

        public ReviewDataList() {
        }

        /**
         * The reviews are copied into a new ArrayList, so the wrapper does not hold the caller's
         * collection object.
         */
        public ReviewDataList(String changesetId, Collection<ReviewData> reviewDatas) {
            this.changesetId = changesetId;
            this.reviewData = new ArrayList<ReviewData>();
            this.reviewData.addAll(reviewDatas);
        }

        public boolean equals(Object o) {
            if (!(o instanceof ReviewDataList)) return false;
            ReviewDataList other = (ReviewDataList) o;
            return other.changesetId.equals(changesetId) && other.reviewData.equals(reviewData);
        }

        public int hashCode() {
            // Mixes both fields: with an ID hash of 7 and a review-list hash of 2 the result is 7
            // + 31 * 2 = 69; a null field counts as 0.
            return getHashCode(changesetId) + 31 * getHashCode(reviewData);
        }

        public String toString() {
            // Gives e.g. "abc123: [..reviews..]"; a null review list prints as an empty string
            // after the colon.
            return changesetId + ": " + getToString(reviewData);
        }

    }

    // Spring supplies all five collaborators; none of them is replaced after construction.
    @Autowired
    public RestSearchServiceFE(SearchService searchService,
                               RepositoryService repositoryService,
                               EffectiveUserProvider effectiveUserProvider,
                               CrossRepositorySearcher crossRepositorySearcher,
                               SPIUtils spiUtils) {
        this.searchService = searchService;
        this.repositoryService = repositoryService;
        this.effectiveUserProvider = effectiveUserProvider;
        this.crossRepositorySearcher = crossRepositorySearcher;
        this.spiUtils = spiUtils;
    }


    /**
     * A tabular query result as a row-based structure: a list of headings and one row per result.
     */
    @XmlRootElement(name = "tabularQueryResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestTabularQueryResultData {
        @XmlElement(name = "row")
        public List<RestTabularQueryResultRow> rows;
        @XmlElementWrapper(name = "headings")
        @XmlElement(name = "heading")
        public List<String> headings;

        /**
         * A null result yields empty headings and rows, so the response holds empty lists instead
         * of missing elements.
         */
        public RestTabularQueryResultData(TabularQueryResultData data) {
            if (data == null) {
                this.headings = Collections.emptyList();
                this.rows = Collections.emptyList();
            } else {
                this.headings = data.getNames();
                this.rows = dataRows(data);
            }
        }

        public RestTabularQueryResultData() {
        }

        /**
         * Walks the result row by row and converts each row against the column types, so cells in
         * the same column get the same treatment.
         */
        public List<RestTabularQueryResultRow> dataRows(TabularQueryResultData data) {
            List<RestTabularQueryResultRow> rows = new ArrayList<RestTabularQueryResultRow>();
            for (List<Object> row : data) {
                rows.add(new RestTabularQueryResultRow(row, data.getColumnTypes()));
            }
            return rows;
        }

        public boolean equals(Object o) {
            if (!(o instanceof RestTabularQueryResultData)) return false;
            RestTabularQueryResultData other = (RestTabularQueryResultData) o;
            return other.rows.equals(rows) && other.headings.equals(headings);
        }

        /**
         * Works out to 24 * rowsHash + headingsHash; rows hash 2 and headings hash 5 give 2 + 46 +
         * 5 = 53, wrapping on int overflow.
         */
        public int hashCode() {
            int result = getHashCode(rows);
            result += (result * 23) + getHashCode(headings);
            return result;
        }

        public String toString() {
            return "Headings: " + getToString(headings) +
                    ", rows: " + getToString(rows);
        }
    }


    // One result row; XmlSeeAlso registers the two wrapper types so JAXB can marshal them when
    // they sit in the Object-typed elements list.
    @XmlSeeAlso({StringListElement.class, RestMapList1.class})
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestTabularQueryResultRow {
        @XmlElement(name = "item")
        public List<Object> elements;

        public RestTabularQueryResultRow() {
        }

        public RestTabularQueryResultRow(List<Object> elements) {
            this.elements = elements;
        }

        // Converts cell i by column type i, so columnTypes needs at least as many entries as the
        // row has cells. STRING_LIST cells become StringListElement, MAP_LIST cells become
        // RestMapList1, and DATE cells are turned into their serialized form by
        // TemporalAccessorSerializer; any other cell is kept as is. The casts rely on each cell
        // matching its declared column type.
        public RestTabularQueryResultRow(List<Object> row, List<SearchResultColumnType> columnTypes) {
            this.elements = new ArrayList<Object>(row.size());
            for (int i = 0; i < row.size(); i++) {
                if (columnTypes.get(i) == SearchResultColumnType.STRING_LIST) {
                    elements.add(new StringListElement((List<String>) row.get(i)));
                } else if (columnTypes.get(i) == SearchResultColumnType.MAP_LIST) {
                    elements.add(new RestMapList1((List<Map<String, String>>) row.get(i)));
                } else if (columnTypes.get(i) == SearchResultColumnType.DATE) {
                    elements.add(TemporalAccessorSerializer.serialize((TemporalAccessor) row.get(i)));
                } else {
                    elements.add(row.get(i));
                }
            }
        }

        public boolean equals(Object o) {
            if (!(o instanceof RestTabularQueryResultRow)) return false;
            RestTabularQueryResultRow other = (RestTabularQueryResultRow) o;
            return other.elements.equals(elements);
        }

        public int hashCode() {
            return getHashCode(elements);
        }

        // Prints each item with its runtime class, e.g. {class java.lang.String a, class
        // java.lang.Integer 3}.
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (Object o : elements) {
                // A length above 1 means at least one item follows the opening brace, so the
                // separator goes only between items.
                if (sb.length() > 1) sb.append(", ");
                sb.append(o.getClass()).append(" ").append(o);
            }
            sb.append("}");
            return sb.toString();
        }
    }

    // Wraps a string-list cell so each string marshals as its own listItem element.
    @XmlType(name = "StringList", propOrder = {})
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StringListElement {
        @XmlElement(name = "listItem")
        public List<String> list;

        public StringListElement() {
        }

        public StringListElement(List<String> list) {
            this.list = list;
        }

        public boolean equals(Object o) {
            if (!(o instanceof StringListElement)) return false;
            StringListElement other = (StringListElement) o;
            // Null-safe: two wrappers with null lists compare equal.
            return this.list == null ? other.list == null : other.list.equals(list);
        }

        public int hashCode() {
            return getHashCode(list);
        }

        public String toString() {
            return getToString(list);
        }
    }

    // Wraps a list-of-maps cell: each map becomes a RestMapList2 holding one RestMapElement per
    // entry, and a null input stays null.
    @XmlRootElement(name = "mapList")
    @XmlType(name = "MapList", propOrder = {})
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestMapList1 {
        @XmlElement(name = "map")
        public List<RestMapList2> mapElements;

        public RestMapList1() {
        }

        public RestMapList1(List<Map<String, String>> maps) {
            if (maps == null) {
                this.mapElements = null;
            } else {
                this.mapElements = new ArrayList<RestMapList2>();
                // Input [{a=1, b=2}, {c=3}] gives two RestMapList2 objects, with two and one
                // elements; entry order follows each map's iteration order.
                for (Map<String, String> map : maps) {
                    final List<RestMapElement> elements = new ArrayList<RestMapElement>();
                    for (Map.Entry<String, String> element : map.entrySet()) {
                        elements.add(new RestMapElement(element));
                    }
                    mapElements.add(new RestMapList2(elements));
                }
            }
        }

        public boolean equals(Object o) {
            if (!(o instanceof RestMapList1)) return false;
            RestMapList1 other = (RestMapList1) o;
            return mapElements == null ? other.mapElements == null : other.mapElements.equals(mapElements);
        }

        public int hashCode() {
            return getHashCode(mapElements);
        }

        public String toString() {
            return getToString(mapElements);
        }
    }

    // One map from a map-list cell, held as a list of key/value elements.
    @XmlRootElement(name = "mapList2")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestMapList2 {
        @XmlElement(name = "mapItem")
        public List<RestMapElement> elements;

        public RestMapList2() {
        }

        public RestMapList2(List<RestMapElement> elements) {
            this.elements = elements;
        }

        public boolean equals(Object o) {
            if (!(o instanceof RestMapList2)) return false;
            RestMapList2 other = (RestMapList2) o;
            return other.elements.equals(elements);
        }

        public int hashCode() {
            return getHashCode(elements);
        }

        public String toString() {
            return getToString(elements);
        }
    }


    // Returns the file revisions that match query in one repository; maxReturn is optional and
    // arrives as a string.
    @GET
    @Path("query/{repository}")
    public Response getQuery(@PathParam("repository") final String repository,
                             @QueryParam("query") final String query,
                             @QueryParam("maxReturn") final String maxReturn)
            throws Exception {

        // The FeSingleRepoConditionalGet is tied to this repository, and its doGet builds the
        // response body.
        return ConditionalGetUtil.doConditionalGet(request, new FeSingleRepoConditionalGet<FileRevisionKeyList>(repository, repositoryService) {
            @Override
            public FileRevisionKeyList doGet() throws Exception {
                // Null marks "no limited result yet", so the unlimited query below runs both when
                // no limit is given and when parsing or the limited call yields nothing.
                List<FileRevisionKeyData> data = null;
                // An empty maxReturn counts as absent; a value such as "abc" throws
                // NumberFormatException, which is logged before the default query runs.
                if (!Strings.isNullOrEmpty(maxReturn)) {
                    try {
                        data = searchService.query(repository, query, Integer.parseInt(maxReturn));
                    } catch (NumberFormatException e) {
                        Logs.APP_LOG.error("Received invalid maxReturn parameter value '" + maxReturn + "'. Ignoring parameter, using default.");
                    }
                }
                if (data == null) {
                    data = searchService.query(repository, query);
                }
                return new FileRevisionKeyList(data);
            }
        });
    }

    // Searches changeset comments across repositories for the effective user. It does not go
    // through the conditional-get path, and a blank query is rejected with
    // IllegalArgumentException.
    @GET
    @Path("crossRepositoryQuery")
    public Response getCrossRepositoryQuery(@QueryParam("query") String query, @QueryParam("repository") Set<String> repositories,
                                            @QueryParam("expand") String expand){
        if (StringUtils.isBlank(query)) {
            throw new IllegalArgumentException("query parameter must not be empty");
        }
        // The limit derived from expand is adjusted: 0 becomes 30, 250 becomes 100, and any other
        // value, such as 50, passes through unchanged.
        int maxReturn = ChangesetHelper.calculateChangesetMaxReturn(expand);
        if (maxReturn == 0){
            maxReturn = DEFAULT_CHANGESETS;
        } else if (maxReturn > MAX_CHANGESETS){
            maxReturn = MAX_CHANGESETS;
        }

        ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.builder();
        // The effective principal is used both for the user's time zone and for the search itself.
        final Principal principal = effectiveUserProvider.getEffectivePrincipal();
        // Only FishEye comment text is searched; Crucible items are excluded.
        builder
                .setCommentSearchText(query)
                .includeFisheye()
                .excludeCrucible()
                .maxItems(maxReturn)
                .timeZone(AppConfig.getUserTimeZone(principal.getUserName()));

        // With no repository parameters, or an empty set, no repository constraint is added to the
        // search.
        if (repositories != null && !repositories.isEmpty()) {
            RepositoryConstraints repositoryConstraints = new RepositoryConstraints();
            for (String repository : repositories) {
                repositoryConstraints.includeRepository(repository);
            }
            builder.crossRepositoryConstraint(repositoryConstraints);
        }

        // Each holder found is mapped to a ChangesetDataFE, keeping the order the searcher
        // returned.
        final List<ChangeSetHolder> recentChangeSets = crossRepositorySearcher.findRecentChangeSets(builder.build(), principal);
        final List<ChangesetDataFE> changesets = new ArrayList<>();
        for (ChangeSetHolder cs : recentChangeSets) {
            ChangesetDataFE.ChangesetDataFEBuilder csBuilder = ChangesetDataFE.newBuilder();
            csBuilder.setRepositoryName(cs.getContext().getRepoName())
                    .setCsid(cs.getChangeset().getId())
                    .setDisplayId(cs.getChangeset().getDisplayId())
                    .setDate(cs.getChangeset().getDateValue())
                    .setBranches(cs.getChangeset().getBranch() != null ? Collections.singleton(cs.getChangeset().getBranch()) : null)
                    .setAuthor(cs.getChangeset().getAuthor())
                    .setComment(cs.getChangeset().getComment())
                    .setFileRevisions(spiUtils.createFileRevisionKeyDataIterator(cs.getChangeset()), cs.getChangeset().getRevisionInfosCount())
                    .setFileRevisionsData(spiUtils.createFileRevisionDataIterator(cs.getChangeset()));
            // Perforce changesets also carry the job IDs returned by getFixes.
            if (cs.getChangeset() instanceof P4ChangeSet) {
                csBuilder.setP4JobIds(((P4ChangeSet) cs.getChangeset()).getFixes());
            }
            final ChangesetDataFE changeset = csBuilder.build();
            changesets.add(changeset);
        }
        // The built changesets are expanded according to the expand parameter and then wrapped in
        // Results.
        ChangesetHelper.Results results = new ChangesetHelper.Results(ChangesetHelper.getExpandableChangesetsData(changesets, expand, searchService, true));
        return Response.ok(results).build();
    }

    // Like getQuery, but returns named columns and typed rows; a non-numeric maxReturn is not
    // caught here, so the NumberFormatException leaves doGet.
    @GET
    @Path("queryAsRows/{repository}")
    public Response getQueryAsRows(@PathParam("repository") final String repository,
                                   @QueryParam("query") final String query,
                                   @QueryParam("maxReturn") final String maxReturn)
            throws Exception {

        return ConditionalGetUtil.doConditionalGet(request, new FeSingleRepoConditionalGet<RestTabularQueryResultData>(repository, repositoryService) {
            @Override
            public RestTabularQueryResultData doGet() throws Exception {
                TabularQueryResultData data;
                if (!Strings.isNullOrEmpty(maxReturn)) {
                    data = searchService.queryAsRows(repository, query, Integer.parseInt(maxReturn));
                } else {
                    data = searchService.queryAsRows(repository, query);
                }
                // A null result from the search is turned into empty headings and rows by the
                // constructor.
                return new RestTabularQueryResultData(data);
            }
        });
    }

    // Takes the changeset ID as a form field and echoes it back as changesetId next to its
    // reviews.
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("reviewsForChangeset/{repository}")
    @AnonymousAllowed
    public Response getReviewsForChangeset(@PathParam("repository") final String repository,
                                           @FormParam("cs") final String cs)
            throws Exception {
        return ConditionalGetUtil.doConditionalGet(request, new FeSingleRepoConditionalGet<ReviewDataList>(repository, repositoryService) {
            @Override
            public ReviewDataList doGet() throws Exception {
                return new ReviewDataList(cs, searchService.getReviewsForChangeset(repository, cs));
            }
        });
    }

    // Form values named cs are bound to a Set, so repeated IDs reach the search only once.
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("reviewsForChangesets/{repository}")
    @AnonymousAllowed
    public Response getReviewsForChangesets(@PathParam("repository") final String repository,
                                            @FormParam("cs") final Set<String> cs)
            throws Exception {
        return ConditionalGetUtil.doConditionalGet(request, new FeSingleRepoConditionalGet<ReviewDataListsForChangesets>(repository, repositoryService) {
            @Override
            public ReviewDataListsForChangesets doGet() throws Exception {
                Map<String, List<ReviewData>> reviewsForChangesets = searchService.getReviewsForChangesets(repository, cs);
                ReviewDataListsForChangesets results = new ReviewDataListsForChangesets();
                // Changesets are emitted in the returned map's iteration order, one ReviewDataList
                // per entry.
                for (Map.Entry<String, List<ReviewData>> entry : reviewsForChangesets.entrySet()) {
                    results.add(new ReviewDataList(entry.getKey(), entry.getValue()));
                }
                return results;
            }
        });
    }

    // Null-tolerant hash shared by the wrappers: a null gives 0.
    private static int getHashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    // A null gives an empty string rather than "null".
    private static String getToString(Object o) {
        return o == null ? "" : o.toString();
    }


}

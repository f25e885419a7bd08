package com.atlassian.fecrurestplugin.common;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecrurestplugin.common.data.BlameRestData;
import com.atlassian.fisheye.web.NavBuilder;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.BlameInfo;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.JspUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"unused"})
@Path("/rest-service-fecru/blame")
@Consumes("application/json")
@Produces("application/json")
@Singleton
@AnonymousAllowed
public class RestBlameService
{
    /**
     * Valid chunk has format START-LENGTH, bot START and LENGTH have to denote at least the first line of the file.
     * The START and LENGTH denoted are defined as numbers.
     */
    private static final Pattern ONE_CHUNK_PATTERN = Pattern.compile("(\\d+)-(\\d+)");

    private final CommitterUserMappingManager committerUserMappingManager;
    private final SPIUserUtils spiUserUtils;
    private final RepositoryManager repositoryManager;

    @Context
    @VisibleForTesting
    public HttpServletRequest httpRequest;

    @Autowired
    public RestBlameService(CommitterUserMappingManager committerUserMappingManager,
                            SPIUserUtils spiUserUtils,
                            RepositoryManager repositoryManager)
    {
        this.committerUserMappingManager = committerUserMappingManager;
        this.spiUserUtils = spiUserUtils;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Returns the author of the {@link BlameChunk chunk} or {@code null} if the author has not been defined.
     *
     * @param chunk the chunk to extract the author from
     * @return the author of the {@code chunk} or {@code null} if the author has not been defined
     */
    @VisibleForTesting
    public static String authorOrNull(@Nonnull BlameChunk chunk)
    {
        BlameInfo info = chunk.getInfo();
        if (info != null && info.getAuthor() != null && !info.getAuthor().isEmpty())
        {
            return info.getAuthor();
        }
        return null;
    }

    /**
     * Parses one chunk from the form {@code start-length}. Both {@code start} and {@code length} have to be positive numbers
     * with start indexing from {@code 1}. So the minimum value for first started line for chunk is {@code 1}.
     *
     * @param input chunk requested for annotations which should be in the form START-LENGTH
     * @return closed range of the lines covered by the chunk description
     */
    @VisibleForTesting
    public static Range<Integer> parseChunk(String input)
    {
        Preconditions.checkNotNull(input, "Chunk cannot be null");
        Matcher matcher = ONE_CHUNK_PATTERN.matcher(input);
        Preconditions.checkArgument(matcher.matches(), "Invalid chunk: %s. Valid format is: %s.", input, ONE_CHUNK_PATTERN);
        int startLine = Integer.valueOf(matcher.group(1));
        int lines = Integer.valueOf(matcher.group(2));

        Preconditions.checkArgument(startLine > 0, "Chunk's line numbering starts from 1 and you have '%s'", input);
        Preconditions.checkArgument(lines > 0, "Chunk's length must be at least 1 and you have '%s'", input);
        return rightOpenRange(startLine, startLine + lines);
    }

    /**
     * Parses the {@code chunks} and checks whether every of those is in a valid form
     *
     * @param chunks   list of chunks to parse
     * @param path     path of file requested for blame
     * @param revision the revision which should contains the {@code path} File
     * @return the list of chunks to the {@link ChunkRequests ChunkRequests}
     */
    @VisibleForTesting
    public static ChunkRequests parseChunks(List<String> chunks, String path, String revision)
    {
        List<Range<Integer>> ranges = chunks.stream().map(RestBlameService::parseChunk).collect(Collectors.toList());
        return new ChunkRequests(path, revision, ranges);
    }

    /**
     * {@link Range Ranges} operate on closed range {@code [from,to]} but our indexing returns {@code [from,to)}.
     *
     * @param fromInclusive {@code from} of range that should be inclusive
     * @param toExclusive   {@code to} of range that should be exclusive
     */
    private static Range<Integer> rightOpenRange(int fromInclusive, int toExclusive)
    {
        return Range.between(fromInclusive, toExclusive - 1);
    }

    private static BlameRestData createEmptyBlame(String repositoryName)
    {
        BlameRestData data = new BlameRestData(repositoryName);
        // If we could not find the revision or this is an empty file add
        // an empty Chunk that represents the whole file without a revision
        data.legend.add(new BlameRestData.ChunkRestData(1, Integer.MAX_VALUE, null));
        return data;
    }

    /**
     * @param rep    Repository name
     * @param file   Path to the file for blame
     * @param rev    RevisionData of the file
     * @param filter Chunks which should be part of the response. In the following format <code>START-LENGTH</code>
     * @return Json representation of the annotated Chunks divided into 3 parts:
     * <ul>
     *   <li>authors - data of the author which modified line in a chunk and the chunk itself</li>
     *   <li>changesets - changeset data so you can display some details about the original commit</li>
     *   <li>legend - the actual chunks</li>
     * </ul>
     * @throws RepositoryHandle.StateException occurs when repository engine is not available
     */
    @GET
    public BlameRestData blame(@QueryParam("rep") String rep,
                               @QueryParam("file") String file,
                               @QueryParam("rev") String rev,
                               @QueryParam("f") List<String> filter) throws RepositoryHandle.StateException
    {
        Preconditions.checkArgument(rep != null, "Repository name (rep) must be declared");
        Preconditions.checkArgument(file != null, "Path to the file (file) must be declared");
        Preconditions.checkArgument(rev != null, "File's revision (rev) must be declared");

        ChunkRequests chunkRequests = parseChunks(filter, file, rev);
        List<BlameChunk> blameChunks = withRevisionCache(rep, revisionCache -> {
            try
            {
                return fetchBlameChunks(revisionCache, chunkRequests);
            }
            catch (DbException | IOException ex)
            {
                throw Throwables.propagate(ex);
            }
        });

        if (blameChunks.isEmpty())
        {
            return createEmptyBlame(rep);
        }

        BlameRestData blame = new BlameRestData(rep);

        Map<String, UserData> authors = blameChunks.stream()
                .filter(chunk -> authorOrNull(chunk) != null)
                .collect(Collectors.toMap(
                        RestBlameService::authorOrNull,
                        chunk -> blameChunkToUserData(chunk, rep),
                        (user1, user2) -> user1));

        blame.authors.putAll(authors);

        Map<String, BlameRestData.ChangesetAnnotationRestData> changesets = blameChunks.stream()
                .filter(chunk -> StringUtils.isNotEmpty(chunk.getRevision()))
                .collect(Collectors.toMap(
                        BlameChunk::getRevision,
                        chunk -> blameChunkToChangesetAnnotationData(chunk, rep),
                        (e1, e2) -> e1));

        blame.changesets.putAll(changesets);

        List<BlameRestData.ChunkRestData> chunkRestDatas = blameChunks.stream()
                .map(chunk -> new BlameRestData.ChunkRestData(chunk.getStart()+1, chunk.getLength(), chunk.getRevision()))
                .collect(Collectors.toList());
        blame.legend.addAll(chunkRestDatas);

        return blame;
    }

    @Nullable
    @VisibleForTesting
    public UserData blameChunkToUserData(@Nonnull BlameChunk chunk, @Nonnull String repository)
    {
        BlameInfo info = chunk.getInfo();

        if (info != null && info.getAuthor() != null && !info.getAuthor().isEmpty())
        {
            FecruUser user = committerUserMappingManager.getUserForCommitter(repository, info.getAuthor());
            if (user != null)
            {
                return new UserData(user.getUsername(), user.getDisplayName(), NavBuilder.userAbs(httpRequest, user.getUsername()), null);
            }
            else
            {
                return new UserData(info.getAuthor(), JspUtils.stripEmailFromCommitter(info.getAuthor()), NavBuilder.committerAbs(httpRequest, repository, info.getAuthor()), null);
            }
        }
        return null;
    }

    @VisibleForTesting
    public BlameRestData.ChangesetAnnotationRestData blameChunkToChangesetAnnotationData(@Nonnull BlameChunk chunk,
                                                                                         @Nonnull String repository)
    {
        BlameInfo info = chunk.getInfo();
        String displayRevision = info != null ? info.getDisplayRevision() : chunk.getRevision();
        Date commitDate = info != null ? info.getDateValue() : null;
        return new BlameRestData.ChangesetAnnotationRestData(
                displayRevision,
                authorOrNull(chunk),
                commitDate,
                NavBuilder.changesetAbs(httpRequest, repository, chunk.getRevision()));
    }

    protected RepositoryHandle getRepository(@Nonnull String repository)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(repository), "Must supply a repository name");
        this.spiUserUtils.requireUserHasPermissionToAccess(repository);

        RepositoryHandle rep = repositoryManager.getRepository(repository);
        Preconditions.checkArgument(rep != null, "The repository " + repository + " does not exist");
        return rep;
    }

    protected <R> R withRevisionCache(@Nonnull String repositoryName,
                                      @Nonnull Function<RevisionCache<? extends ChangeSet>, R> consumer)
            throws RepositoryHandle.StateException
    {
        try
        {
            Disposer.pushThreadInstance();
            RepositoryHandle rh = getRepository(repositoryName);
            RepositoryEngine engine = rh.acquireEngine();
            return consumer.apply(engine.getRevisionCache());
        }
        finally
        {
            Disposer.popThreadInstance();
        }
    }

    @VisibleForTesting
    public List<BlameChunk> fetchBlameChunks(
            @Nonnull RevisionCache<? extends ChangeSet> revisionCache,
            @Nonnull ChunkRequests chunkRequests
    ) throws DbException, IOException, NotFoundException
    {
        RevInfoKey revInfoKey = new RevInfoKey(new com.evbevex.fisheye.Path(chunkRequests.getPath()), chunkRequests.getRevision());
        FileRevision fileRevision = revisionCache.getFileRevision(revInfoKey);
        if (fileRevision == null)
        {
            throw new NotFoundException("A path " + revInfoKey + " was not found in the repository");
        }
        Optional<Blame> optionalBlame = revisionCache.getBlame(revInfoKey, FishEyeSysProps.ENABLE_REQUEST_BLAME_CALCULATION);
        List<BlameChunk> blameChunks = optionalBlame.isPresent() ? optionalBlame.get().getChunks() : Collections.emptyList();
        return chunkRequests.isAllScope()
            ? blameChunks
            : filterChunksByRequested(blameChunks, chunkRequests);
    }

    protected List<BlameChunk> filterChunksByRequested(List<BlameChunk> blameChunks, ChunkRequests chunkRequests)
    {
        /**
         * This function finds all intersections of {@code blameChunk} with ranges from {@code chunkRequests}.
         * One BlameChunk can overlap with many chunk requests.
         */
        Function<BlameChunk, List<Range<Integer>>> blameChunkToIntersections = blameChunk ->
        {
            int startLine = blameChunk.getStart() + 1;
            Range<Integer> blameChunkRange = rightOpenRange(startLine, startLine + blameChunk.getLength());
            return chunkRequests.intersections(blameChunkRange);
        };

        /**
         * Some chunks can intersect but they do not always have to. So we need to split the chunk which intersect with
         * more than one request into multiple chunks, one per intersection. A chunk without any intersection
         * is left out of the result.
         */
        BiFunction<BlameChunk, List<Range<Integer>>, List<BlameChunk>> splitBlameChunk = (blameChunk, intersections) ->
                intersections.stream().map(range -> {
                    int startLine = range.getMinimum() - 1;
                    int length = range.getMaximum() - range.getMinimum() + 1;
                    return new BlameChunk(blameChunk.getInfo(), startLine, startLine, length);
                }).collect(Collectors.toList());

        return blameChunks.stream()
                .map(blameChunk -> splitBlameChunk.apply(blameChunk, blameChunkToIntersections.apply(blameChunk)))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Holder for data about chunk annotation request
     */
    public static class ChunkRequests
    {
        private final String path;
        private final String revision;
        private final List<Range<Integer>> chunks;

        public ChunkRequests(String path, String revision, List<Range<Integer>> chunks)
        {
            this.path = path;
            this.revision = revision;
            this.chunks = chunks;
        }

        public List<Range<Integer>> getChunks()
        {
            return chunks;
        }

        public String getPath()
        {
            return path;
        }

        public String getRevision()
        {
            return revision;
        }

        public boolean isAllScope()
        {
            return chunks.isEmpty();
        }

        /**
         * Return intersection of all chunks from the request with the parameter range
         *
         * @param baseRange range for which intersections should be calculated
         * @return all intersections of ranges that overlap with {@code baseRange}
         */
        public List<Range<Integer>> intersections(Range<Integer> baseRange)
        {
            return isAllScope()
                    ? Collections.singletonList(baseRange)
                    : chunks.stream()
                    .filter(chunk -> chunk.isOverlappedBy(baseRange))
                    .map(chunk -> chunk.intersectionWith(baseRange))
                    .collect(Collectors.toList());
        }
    }
}

/*
 * Serves a GET endpoint that reports a named repository's scanning and indexing progress as JSON.
 * getStatus looks up the repository handle through the injected RepositoryManager and reads its
 * status. It then copies the two percentages and the handle's stopped flag into a Status object
 * for the JSON provider to serialize.
 */
package com.atlassian.fecrurestplugin.common;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.sun.jersey.spi.resource.Singleton;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"unused"})
@Path("/rest-service-fecru/indexing-status-v1")
@Consumes("application/json")
@Produces("application/json")
@AnonymousAllowed
@Singleton
public class RestIndexingStatusService
{
    /**
     * Repository Status pojo
     */
    @XmlRootElement
    public static class Status
    {
        /** how much has been scanned */
        public double scanningPercentage;

        /** how much has been indexed */
        public double indexingPercentage;

        /** is canceled or stopped */
        public boolean isStopped;

        /**
         * JAXB binding needs this no-argument constructor to create Status; the fields then stay
         * at 0.0, 0.0 and false.
         */
        public Status()
        {
        }

        public Status(double scanningPercentage, double indexingPercentage, boolean isStopped)
        {
            this.scanningPercentage = scanningPercentage;
            this.indexingPercentage = indexingPercentage;
            this.isStopped = isStopped;
        }
    }

    // The resource is a singleton, so every request shares this manager; it is only read, never
    // reassigned.
    private final RepositoryManager repositoryManager;

    @Autowired
    public RestIndexingStatusService(RepositoryManager repositoryManager)
    {
        this.repositoryManager = repositoryManager;
    }

    /**
     * Get status of a repository.
     *
     * @param repoName repository name
     */
    @GET
    @Path("status/{repository}")
    @Produces("application/json")
    public Status getStatus(@PathParam("repository") String repoName)
    {
        final RepositoryHandle repoHandle = repositoryManager.getRepository(repoName);
        final RepositoryStatus repoStatus = repoHandle.getStatus();
        // Both percentages come from the status snapshot, while the stopped flag is read from the
        // handle itself.
        return new Status(repoStatus.getScanningPercentage(), repoStatus.getIndexingPercentage(), repoHandle.isStopped());
    }
}

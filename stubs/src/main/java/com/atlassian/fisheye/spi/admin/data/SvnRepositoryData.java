// Stand-in for the host's SvnRepositoryData.
package com.atlassian.fisheye.spi.admin.data;

import java.nio.charset.Charset;
import java.util.List;

public class SvnRepositoryData extends RepositoryData
{
    private final String url;
    private String path;
    private String username;
    private String password;
    private Integer blockSize;
    private String commandTimeout;
    private Double connectionsPerSecond;
    private Charset charset;
    private String accessCode;
    private Long startRevision;
    private ImportMode initialImport;
    private boolean followBase;
    private boolean usingInbuiltSymbolicRules;
    private List<SymbolicRule> trunks;
    private List<SymbolicRule> branches;
    private List<SymbolicRule> tags;

    public SvnRepositoryData(String name, String displayName, String url)
    {
        super(name, displayName);
        this.url = url;
    }

    @Override
    public Type getType()
    {
        return Type.SUBVERSION;
    }

    public String getUrl()
    {
        return url;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Integer getBlockSize()
    {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize)
    {
        this.blockSize = blockSize;
    }

    public String getCommandTimeout()
    {
        return commandTimeout;
    }

    public void setCommandTimeout(String commandTimeout)
    {
        this.commandTimeout = commandTimeout;
    }

    public Double getConnectionsPerSecond()
    {
        return connectionsPerSecond;
    }

    public void setConnectionsPerSecond(Double connectionsPerSecond)
    {
        this.connectionsPerSecond = connectionsPerSecond;
    }

    public Charset getCharset()
    {
        return charset;
    }

    public void setCharset(Charset charset)
    {
        this.charset = charset;
    }

    public String getAccessCode()
    {
        return accessCode;
    }

    public void setAccessCode(String accessCode)
    {
        this.accessCode = accessCode;
    }

    public Long getStartRevision()
    {
        return startRevision;
    }

    public void setStartRevision(Long startRevision)
    {
        this.startRevision = startRevision;
    }

    public ImportMode getInitialImport()
    {
        return initialImport;
    }

    public void setInitialImport(ImportMode initialImport)
    {
        this.initialImport = initialImport;
    }

    public boolean isFollowBase()
    {
        return followBase;
    }

    public void setFollowBase(boolean followBase)
    {
        this.followBase = followBase;
    }

    public boolean isUsingInbuiltSymbolicRules()
    {
        return usingInbuiltSymbolicRules;
    }

    public void setUsingInbuiltSymbolicRules(boolean usingInbuiltSymbolicRules)
    {
        this.usingInbuiltSymbolicRules = usingInbuiltSymbolicRules;
    }

    public List<SymbolicRule> getTrunks()
    {
        return trunks;
    }

    public void setTrunks(List<SymbolicRule> trunks)
    {
        this.trunks = trunks;
    }

    public List<SymbolicRule> getBranches()
    {
        return branches;
    }

    public void setBranches(List<SymbolicRule> branches)
    {
        this.branches = branches;
    }

    public List<SymbolicRule> getTags()
    {
        return tags;
    }

    public void setTags(List<SymbolicRule> tags)
    {
        this.tags = tags;
    }
}

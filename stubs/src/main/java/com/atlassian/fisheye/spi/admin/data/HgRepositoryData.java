// Stand-in for the host's HgRepositoryData.
package com.atlassian.fisheye.spi.admin.data;

public class HgRepositoryData extends RepositoryData implements HasAuthenticationData
{
    private final String location;
    private String path;
    private AuthenticationData authentication;
    private Integer blockSize;
    private String commandTimeout;

    public HgRepositoryData(String name, String displayName, String location)
    {
        super(name, displayName);
        this.location = location;
    }

    @Override
    public Type getType()
    {
        return Type.HG;
    }

    public String getLocation()
    {
        return location;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @Override
    public AuthenticationData getAuthentication()
    {
        return authentication;
    }

    @Override
    public void setAuthentication(AuthenticationData authentication)
    {
        this.authentication = authentication;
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
}

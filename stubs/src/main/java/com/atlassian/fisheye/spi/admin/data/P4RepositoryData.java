// Stand-in for the host's P4RepositoryData.
package com.atlassian.fisheye.spi.admin.data;

import java.nio.charset.Charset;

public class P4RepositoryData extends RepositoryData
{
    private final String server;
    private final String path;
    private Integer port;
    private String username;
    private String password;
    private Integer blockSize;
    private Integer fileLogLimit;
    private String commandTimeout;
    private Double connectionsPerSecond;
    private Charset charset;
    private boolean unicode;
    private boolean skipLabels;
    private boolean caseSensitive = true;
    private boolean disableMutli;
    private Long startRevision;
    private boolean initialImport = true;

    public P4RepositoryData(String name, String displayName, String server, String path)
    {
        super(name, displayName);
        this.server = server;
        this.path = path;
    }

    @Override
    public Type getType()
    {
        return Type.PERFORCE;
    }

    public String getServer()
    {
        return server;
    }

    public String getPath()
    {
        return path;
    }

    public Integer getPort()
    {
        return port;
    }

    public void setPort(Integer port)
    {
        this.port = port;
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

    public Integer getFileLogLimit()
    {
        return fileLogLimit;
    }

    public void setFileLogLimit(Integer fileLogLimit)
    {
        this.fileLogLimit = fileLogLimit;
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

    public boolean isUnicode()
    {
        return unicode;
    }

    public void setUnicode(boolean unicode)
    {
        this.unicode = unicode;
    }

    public boolean isSkipLabels()
    {
        return skipLabels;
    }

    public void setSkipLabels(boolean skipLabels)
    {
        this.skipLabels = skipLabels;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    public boolean isDisableMutli()
    {
        return disableMutli;
    }

    public void setDisableMutli(boolean disableMutli)
    {
        this.disableMutli = disableMutli;
    }

    public Long getStartRevision()
    {
        return startRevision;
    }

    public void setStartRevision(Long startRevision)
    {
        this.startRevision = startRevision;
    }

    public boolean isInitialImport()
    {
        return initialImport;
    }

    public void setInitialImport(boolean initialImport)
    {
        this.initialImport = initialImport;
    }
}

// Stand-in for the host's CvsRepositoryData.
package com.atlassian.fisheye.spi.admin.data;

import java.nio.charset.Charset;

public class CvsRepositoryData extends RepositoryData
{
    private final String directory;
    private Charset charset;

    public CvsRepositoryData(String name, String displayName, String directory)
    {
        super(name, displayName);
        this.directory = directory;
    }

    @Override
    public Type getType()
    {
        return Type.CVS;
    }

    public String getDirectory()
    {
        return directory;
    }

    public Charset getCharset()
    {
        return charset;
    }

    public void setCharset(Charset charset)
    {
        this.charset = charset;
    }
}

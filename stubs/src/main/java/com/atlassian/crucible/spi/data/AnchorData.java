// Stand-in for the host's AnchorData.
package com.atlassian.crucible.spi.data;

public class AnchorData
{
    private String anchorRepository;
    private String anchorPath;
    private int stripCount;

    public AnchorData()
    {
    }

    public String getAnchorRepository()
    {
        return anchorRepository;
    }

    public void setAnchorRepository(String anchorRepository)
    {
        this.anchorRepository = anchorRepository;
    }

    public String getAnchorPath()
    {
        return anchorPath;
    }

    public void setAnchorPath(String anchorPath)
    {
        this.anchorPath = anchorPath;
    }

    public int getStripCount()
    {
        return stripCount;
    }

    public void setStripCount(int stripCount)
    {
        this.stripCount = stripCount;
    }
}

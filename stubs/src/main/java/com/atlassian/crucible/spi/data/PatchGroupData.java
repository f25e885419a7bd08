// Stand-in for the host's PatchGroupData.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

public class PatchGroupData
{
    private int id;
    private String source;
    private AnchorData anchor;
    private List<String> files = new ArrayList<String>();

    public PatchGroupData()
    {
    }

    public PatchGroupData(int id, String source, AnchorData anchor, List<String> files)
    {
        this.id = id;
        this.source = source;
        this.anchor = anchor;
        this.files = files;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public AnchorData getAnchor()
    {
        return anchor;
    }

    public void setAnchor(AnchorData anchor)
    {
        this.anchor = anchor;
    }

    public List<String> getFiles()
    {
        return files;
    }

    public void setFiles(List<String> files)
    {
        this.files = files;
    }
}

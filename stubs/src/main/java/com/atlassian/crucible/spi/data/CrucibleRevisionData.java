// Stand-in for the host's CrucibleRevisionData.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

public class CrucibleRevisionData
{
    private String source;
    private String path;
    private List<String> rev = new ArrayList<String>();

    public CrucibleRevisionData()
    {
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public List<String> getRev()
    {
        return rev;
    }

    public void setRev(List<String> rev)
    {
        this.rev = rev;
    }
}

// Stand-in for the host's SvnRepositoryData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "svnRepositoryData")
public class SvnRepositoryData extends RepositoryData
{
    public String url;
    public String path;

    public SvnRepositoryData()
    {
    }

    public SvnRepositoryData(String name, String displayName, boolean enabled, boolean available, String url, String path)
    {
        super(name, displayName, "svn", enabled, available);
        this.url = url;
        this.path = path;
    }
}

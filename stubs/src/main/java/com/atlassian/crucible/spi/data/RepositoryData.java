// Stand-in for the host's RepositoryData.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "repositoryData")
@XmlSeeAlso(SvnRepositoryData.class)
public class RepositoryData
{
    public String name;
    public String displayName;
    /** cvs, svn, git, hg or p4 */
    public String type;
    public boolean enabled;
    public boolean available;

    public RepositoryData()
    {
    }

    public RepositoryData(String name, String displayName, String type, boolean enabled, boolean available)
    {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.enabled = enabled;
        this.available = available;
    }
}

// Stand-in for the host's VersionInfo.
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VersionInfo
{
    private String releaseNumber;
    private String buildDate;

    public VersionInfo()
    {
    }

    public VersionInfo(String releaseNumber, String buildDate)
    {
        this.releaseNumber = releaseNumber;
        this.buildDate = buildDate;
    }

    public String getReleaseNumber()
    {
        return releaseNumber;
    }

    public void setReleaseNumber(String releaseNumber)
    {
        this.releaseNumber = releaseNumber;
    }

    public String getBuildDate()
    {
        return buildDate;
    }

    public void setBuildDate(String buildDate)
    {
        this.buildDate = buildDate;
    }
}

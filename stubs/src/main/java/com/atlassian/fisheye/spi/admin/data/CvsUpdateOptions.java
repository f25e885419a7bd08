// Stand-in for the host's CvsUpdateOptions.
package com.atlassian.fisheye.spi.admin.data;

public class CvsUpdateOptions extends UpdateOptions
{
    public static final CvsUpdateOptions DEFAULT = new CvsUpdateOptions("1 minute", "1 day", null, null);

    private final String pollInterval;
    private final String fullScanInterval;
    private final String historyFile;
    private final String stripPrefix;

    public CvsUpdateOptions(String pollInterval, String fullScanInterval, String historyFile, String stripPrefix)
    {
        this.pollInterval = pollInterval;
        this.fullScanInterval = fullScanInterval;
        this.historyFile = historyFile;
        this.stripPrefix = stripPrefix;
    }

    public String getPollInterval()
    {
        return pollInterval;
    }

    public String getFullScanInterval()
    {
        return fullScanInterval;
    }

    public String getHistoryFile()
    {
        return historyFile;
    }

    public String getStripPrefix()
    {
        return stripPrefix;
    }
}

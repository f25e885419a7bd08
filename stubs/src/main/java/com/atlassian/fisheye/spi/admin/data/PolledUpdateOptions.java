// Stand-in for the host's PolledUpdateOptions.
package com.atlassian.fisheye.spi.admin.data;

public class PolledUpdateOptions extends UpdateOptions
{
    public static final PolledUpdateOptions DEFAULT = new PolledUpdateOptions("1 minute");

    private final String pollInterval;

    public PolledUpdateOptions(String pollInterval)
    {
        this.pollInterval = pollInterval;
    }

    public String getPollInterval()
    {
        return pollInterval;
    }
}

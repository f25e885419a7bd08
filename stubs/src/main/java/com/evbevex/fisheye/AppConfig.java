// Stand-in for the host's AppConfig.
package com.evbevex.fisheye;

import java.util.TimeZone;

public final class AppConfig
{
    private AppConfig()
    {
    }

    /** The stand-in keeps no time zone per user: every user gets UTC. */
    public static TimeZone getUserTimeZone(String userName)
    {
        return TimeZone.getTimeZone("UTC");
    }
}

// Stand-in for the host's Logs.
package com.evbevex.fisheye.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Logs
{
    public static final Logger APP_LOG = LoggerFactory.getLogger("app");

    private Logs()
    {
    }
}

// Stand-in for the host's DatabaseConditionalGet.
package com.atlassian.crucible.spi.rpc;

import java.util.Date;

public abstract class DatabaseConditionalGet<T> extends ConditionalGet<T>
{
    private static long lastWriteSeconds = System.currentTimeMillis() / 1000;
    /** whether an answer has carried lastWriteSeconds since it was set */
    private static boolean served;

    /**
     * Stand-in's own: the start calls this before each request that may write (any but GET).
     * HTTP dates have whole seconds, so a write in the same second as an answer that carried the date
     * moves it on by one.
     */
    public static synchronized void written()
    {
        long now = System.currentTimeMillis() / 1000;
        lastWriteSeconds = served ? Math.max(now, lastWriteSeconds + 1) : Math.max(now, lastWriteSeconds);
        served = false;
    }

    private static synchronized long lastWrite()
    {
        served = true;
        return lastWriteSeconds * 1000;
    }

    @Override
    public Date getLastModified()
    {
        return new Date(lastWrite());
    }
}

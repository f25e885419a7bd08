package com.atlassian.fecrurestplugin.util;

import com.atlassian.crucible.spi.rpc.ConditionalGet;

/**
 * A conditional get of data that does not change while the host runs: its ETag stays the same for
 * the life of the process.
 */
public abstract class ImmutableConditionalGet<T> extends ConditionalGet<T>
{
    private static final String PROCESS_TAG = Long.toString(System.currentTimeMillis(), 36);

    @Override
    public String getETag()
    {
        return PROCESS_TAG;
    }
}

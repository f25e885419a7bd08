// Stand-in for the host's Disposer.
package com.evbevex.fisheye.util;

public final class Disposer
{
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<Integer>();

    private Disposer()
    {
    }

    public static void pushThreadInstance()
    {
        Integer depth = DEPTH.get();
        DEPTH.set(depth == null ? 1 : depth + 1);
    }

    public static void popThreadInstance()
    {
        Integer depth = DEPTH.get();
        if (depth == null || depth <= 1)
        {
            DEPTH.remove();
        }
        else
        {
            DEPTH.set(depth - 1);
        }
    }
}

// Stand-in for the host's FishEyeSysProps.
package com.evbevex.fisheye;

public final class FishEyeSysProps
{
    /** whether a blame not yet computed is computed when asked for */
    public static final boolean ENABLE_REQUEST_BLAME_CALCULATION = true;

    private FishEyeSysProps()
    {
    }
}

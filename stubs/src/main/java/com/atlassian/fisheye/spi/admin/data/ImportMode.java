// Stand-in for the host's ImportMode.
package com.atlassian.fisheye.spi.admin.data;

import java.util.ArrayList;
import java.util.List;

public enum ImportMode
{
    NONE("none"), FULL("full");

    private final String key;

    ImportMode(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public static ImportMode fromString(String key)
    {
        List<String> keys = new ArrayList<String>();
        for (ImportMode mode : values())
        {
            if (mode.key.equalsIgnoreCase(key))
            {
                return mode;
            }
            keys.add(mode.key);
        }
        throw new IllegalArgumentException("Unknown initial import mode: " + key + ". Possible values: " + keys);
    }
}

// Stand-in for the host's PluginSettings.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings
{
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public Object get(String key)
    {
        return values.get(key);
    }

    /**
     * Stores any value type; SAL's put throws IllegalArgumentException unless the value is a
     * String, List, Map or Properties.
     */
    public Object put(String key, Object value)
    {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}

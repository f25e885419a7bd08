// Stand-in for the host's PluginSettingsFactory.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory
{
    /**
     * Settings live only in memory here, whereas SAL persists them.
     */
    private final PluginSettings global = new PluginSettings();

    public PluginSettings createGlobalSettings()
    {
        return global;
    }
}

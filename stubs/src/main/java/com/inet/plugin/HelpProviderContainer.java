// Stand-in for the plugin host's API: collects the plugins' help providers.
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

import java.util.LinkedHashMap;
import java.util.Map;

public class HelpProviderContainer {

    private final Map<HelpProviderImpl, String> providers = new LinkedHashMap<>();

    public void add( HelpProviderImpl provider, String pluginId ) {
        providers.put( provider, pluginId );
    }

    /**
     * @return each provider with the id of the plugin it documents
     */
    public Map<HelpProviderImpl, String> getProviders() {
        return providers;
    }
}

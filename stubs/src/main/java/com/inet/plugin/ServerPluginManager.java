// Stand-in for the plugin host's API: knows which plugins the host loaded and keeps the extensions
// that plugins register, under their type, for the host to look up.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerPluginManager {

    private final Set<String> loadedPlugins;

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    /**
     * @param loadedPlugins the ids of the plugins that the host has loaded
     */
    public ServerPluginManager( Collection<String> loadedPlugins ) {
        this.loadedPlugins = Set.copyOf( loadedPlugins );
    }

    /**
     * Runs the block only if the plugin is loaded.
     * @param pluginId the plugin's id
     * @param block what to run
     */
    public void runIfPluginLoaded( String pluginId, Executable block ) {
        if( loadedPlugins.contains( pluginId ) ) {
            block.execute();
        }
    }

    public <T> void register( Class<T> type, T instance ) {
        extensions.computeIfAbsent( type, t -> new ArrayList<>() ).add( instance );
    }

    /**
     * @param type an extension type
     * @return the instances registered under it, in order
     */
    public <T> List<T> get( Class<T> type ) {
        List<T> list = new ArrayList<>();
        extensions.getOrDefault( type, List.of() ).forEach( instance -> list.add( type.cast( instance ) ) );
        return list;
    }
}

// Stand-in for the plugin host's API: a plugin that the host loads.
package com.inet.plugin;

public interface ServerPlugin {

    void init( ServerPluginManager spm );

    void registerExtension( ServerPluginManager spm );

    void registerHelp( HelpProviderContainer container );

    void restart();

    void reset();
}

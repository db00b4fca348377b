// Stand-in for the plugin host's API: describes a plugin to the host.
package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo {

    String id();

    String dependencies();

    String optionalDependencies();

    String packages();

    String internal();

    String group();

    String version();

    String flags();
}

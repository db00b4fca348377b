// Stand-in for the plugin host's API: a LESS resource that a theme compiles into a web application's styles.
package com.inet.theme.server;

import java.net.URL;

public class ThemeResource {

    private final String application;

    private final URL url;

    public ThemeResource( String application, URL url ) {
        this.application = application;
        this.url = url;
    }

    @Override
    public String toString() {
        return application + ": " + url;
    }
}

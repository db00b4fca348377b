// Stand-in for the plugin host's API: hands out the loggers.
package com.inet.logging;

public class LogManager {

    public static Logger getLogger( String name ) {
        return new Logger( name );
    }

    public static Logger getApplicationLogger() {
        return getLogger( "Application" );
    }
}

// Stand-in for the plugin host's API: a named log channel that writes to stderr; debug output only when
// the system property "log.debug" is true.
package com.inet.logging;

public class Logger {

    private final String name;

    Logger( String name ) {
        this.name = name;
    }

    public void debug( Object... parts ) {
        if( Boolean.getBoolean( "log.debug" ) ) {
            log( "DEBUG", parts );
        }
    }

    public void info( Object... parts ) {
        log( "INFO", parts );
    }

    public void warn( Object... parts ) {
        log( "WARN", parts );
    }

    public void error( Object... parts ) {
        log( "ERROR", parts );
    }

    public void fatal( Object... parts ) {
        log( "FATAL", parts );
    }

    private void log( String level, Object... parts ) {
        StringBuilder line = new StringBuilder( "[" ).append( name ).append( "] " ).append( level ).append( ' ' );
        for( Object part : parts ) {
            line.append( part );
        }
        System.err.println( line );
    }
}

// Stand-in for the plugin host's API: file types by name.
package com.inet.drive.api;

import java.util.Locale;

public class DriveFileTypeHandler {

    /**
     * @param name a file name
     * @return the lower case extension without the dot, or "" if there is none
     */
    public static String getSuffix( String name ) {
        int dot = name.lastIndexOf( '.' );
        return dot < 0 ? "" : name.substring( dot + 1 ).toLowerCase( Locale.ROOT );
    }
}

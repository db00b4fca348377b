// Stand-in for the plugin host's API: drive paths and the ids made of them.
package com.inet.drive.api.mount;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MountUtils {

    /**
     * @param root a drive path
     * @param path a path below it; "" and "/" give the root
     * @return the joined path
     */
    public static String toAbsolutePath( String root, String path ) {
        String relative = path.startsWith( "/" ) ? path.substring( 1 ) : path;
        if( relative.isEmpty() ) {
            return root;
        }
        return ( root.endsWith( "/" ) ? root : root + "/" ) + relative;
    }

    /**
     * @param path a drive path
     * @return its id, which never starts with "/"
     */
    public static String getIDForPath( String path ) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString( path.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param id an id made by getIDForPath
     * @return the drive path
     */
    public static String getPathFromID( String id ) {
        return new String( Base64.getUrlDecoder().decode( id ), StandardCharsets.UTF_8 );
    }
}

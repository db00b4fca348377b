// Stand-in for the plugin host's API: the host's own encoding of stored passwords.
package com.inet.lib.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encryption {

    private static final String PREFIX = "encoded:";

    public static String encodePassword( String password ) {
        return PREFIX + Base64.getEncoder().encodeToString( password.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param encoded a value made by encodePassword
     * @return the password
     * @throws IOException if the value is not in that form
     */
    public static String decodePassword( String encoded ) throws IOException {
        if( !encoded.startsWith( PREFIX ) ) {
            throw new IOException( "Not an encoded password" );
        }
        try {
            return new String( Base64.getDecoder().decode( encoded.substring( PREFIX.length() ) ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException e ) {
            throw new IOException( e );
        }
    }
}

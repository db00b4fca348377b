// Stand-in for the plugin host's API: stream helpers.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOFunctions {

    public static void copyData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
    }
}

// Stand-in for the plugin host's API: an output stream into a byte array.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

public class FastByteArrayOutputStream extends ByteArrayOutputStream {
}

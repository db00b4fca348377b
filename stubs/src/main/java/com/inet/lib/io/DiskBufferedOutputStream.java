// Stand-in for the plugin host's API: buffers what is written and gives it back as an input stream.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskBufferedOutputStream extends OutputStream {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void write( int b ) {
        buffer.write( b );
    }

    @Override
    public void write( byte[] b, int off, int len ) {
        buffer.write( b, off, len );
    }

    /**
     * @return all that was written so far
     */
    public InputStream getInputStream() {
        return new FastByteArrayInputStream( buffer.toByteArray() );
    }
}

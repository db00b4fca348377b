// Stand-in for the plugin host's API: the content of a file entry.
package com.inet.drive.api.feature;

import com.inet.drive.api.DriveOperationConflictException;

import java.io.InputStream;
import java.io.OutputStream;

public interface Content extends DriveFeature {

    InputStream getInputStream();

    void setInputStream( InputStream value, UploadListener listener ) throws DriveOperationConflictException;

    OutputStream getOutputStream() throws DriveOperationConflictException;

    long getSize();
}

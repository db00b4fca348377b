// Stand-in for the plugin host's API: a failed access to a drive's storage.
package com.inet.drive.api;

public class DriveIOException extends RuntimeException {

    private final String server;

    public DriveIOException( String message, Throwable cause, String server ) {
        super( message, cause );
        this.server = server;
    }
}

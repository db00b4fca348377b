// Stand-in for the plugin host's API: a file or folder of the drive.
package com.inet.drive.api;

import com.inet.drive.api.feature.DriveFeature;

public interface DriveEntry {

    /**
     * Thrown for a change that the entry does not allow.
     */
    class UnmodifiableEntryException extends Exception {

        public UnmodifiableEntryException( DriveEntry entry ) {
            super( "The entry " + entry.getPath() + " cannot be changed" );
        }
    }

    String getName();

    String getPath();

    String getID();

    long getLastModified() throws DriveIOException;

    boolean exists();

    boolean hasFeature( Class<? extends DriveFeature> type ) throws DriveIOException;

    <T extends DriveFeature> T getFeature( Class<T> type ) throws DriveIOException;

    DriveEntry getParent();

    void delete( OperationProgressListener listener ) throws DriveOperationConflictException;
}

// Stand-in for the plugin host's API: the children of a folder entry.
package com.inet.drive.api.feature;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;

import java.util.List;

public interface Folder extends DriveFeature {

    List<DriveEntry> getChildren();

    boolean hasChildren();

    /**
     * Makes a sub folder.
     */
    DriveEntry createChild( String name ) throws DriveOperationConflictException;

    /**
     * Makes a file with content.
     */
    DriveEntry createChild( DataEntry dataEntry ) throws DriveOperationConflictException;
}

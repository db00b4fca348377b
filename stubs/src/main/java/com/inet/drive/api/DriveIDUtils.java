// Stand-in for the plugin host's API: the drive wide ids of mounted entries.
package com.inet.drive.api;

import com.inet.id.GUID;

public class DriveIDUtils {

    /**
     * @param mountID the mount
     * @param id the entry's id within the mount
     * @return the drive wide id, which Drive.resolve takes
     */
    public static String getMountRootID( GUID mountID, String id ) {
        return mountID + ":" + id;
    }
}

// Stand-in for the plugin host's API: makes the entries of a kind of mount.
package com.inet.drive.api.mount;

import com.inet.drive.api.DriveEntry;

import java.net.URL;

/**
 * @param <T> the type of the entries
 */
public interface MountProvider<T extends DriveEntry> {

    String getExtensionName();

    String getDisplayName();

    /**
     * @return the name of the web GUI's directive that edits a mount's configuration
     */
    String getConfigurationUIDirective();

    URL getIconUrl();

    void clearCache( MountDescription mountDescription );

    /**
     * @param parentEntry the parent of the entry, if known
     * @param mount the mount
     * @param mountPath the drive path below the mount root where the mount begins, or ""
     * @param id the entry's id within the mount, or its path
     * @return the entry, or null if the id lies outside the mount
     */
    DriveEntry resolve( DriveEntry parentEntry, MountDescription mount, String mountPath, String id );
}

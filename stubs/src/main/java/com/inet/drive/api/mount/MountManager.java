// Stand-in for the plugin host's API: knows the drive's mounts.
package com.inet.drive.api.mount;

import com.inet.id.GUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MountManager {

    private static final MountManager INSTANCE = new MountManager();

    private final Map<GUID, MountDescription> mounts = new ConcurrentHashMap<>();

    public static MountManager getInstance() {
        return INSTANCE;
    }

    public void addMount( MountDescription mount ) {
        mounts.put( mount.getID(), mount );
    }

    public MountDescription getMountDescription( GUID id ) {
        return mounts.get( id );
    }
}

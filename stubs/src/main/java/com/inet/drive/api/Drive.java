// Stand-in for the plugin host's API: resolves drive wide ids through the mounts' providers and tells
// the observers of changes.
package com.inet.drive.api;

import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.id.GUID;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Drive {

    private static final Drive INSTANCE = new Drive();

    private final List<DriveObserver> observers = new CopyOnWriteArrayList<>();

    public static Drive getInstance() {
        return INSTANCE;
    }

    public void addObserver( DriveObserver observer ) {
        observers.add( observer );
    }

    public void notifyObservers( DriveObserver.EventType type, Object data ) {
        observers.forEach( observer -> observer.onEvent( type, data ) );
    }

    /**
     * @param id a drive wide id, as made by DriveIDUtils.getMountRootID
     * @return the entry, or null if no mount or provider knows it
     */
    public DriveEntry resolve( String id ) {
        int colon = id.indexOf( ':' );
        MountDescription mount = MountManager.getInstance().getMountDescription( GUID.valueOf( id.substring( 0, colon ) ) );
        return mount == null ? null : mount.getProvider().resolve( null, mount, "", id.substring( colon + 1 ) );
    }
}

// Stand-in for the plugin host's API: a globally unique id.
package com.inet.id;

import java.util.UUID;

public final class GUID {

    private final UUID uuid;

    private GUID( UUID uuid ) {
        this.uuid = uuid;
    }

    public static GUID generateNew() {
        return new GUID( UUID.randomUUID() );
    }

    public static GUID valueOf( String text ) {
        return new GUID( UUID.fromString( text ) );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && uuid.equals( ((GUID)obj).uuid );
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}

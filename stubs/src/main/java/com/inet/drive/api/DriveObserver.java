// Stand-in for the plugin host's API: told of the drive's changes.
package com.inet.drive.api;

public interface DriveObserver {

    /**
     * The kinds of change.
     */
    enum EventType {
        CREATED, REMOVED;

        /**
         * What a REMOVED event tells: the removed entry's id, its parent's id and its name.
         */
        public static class RemoveEvent {

            private final String id;

            private final String parentID;

            private final String name;

            public RemoveEvent( String id, String parentID, String name ) {
                this.id = id;
                this.parentID = parentID;
                this.name = name;
            }

            @Override
            public String toString() {
                return name + " (" + id + ")";
            }
        }
    }

    /**
     * @param type the kind of change
     * @param data the created entry, or the RemoveEvent
     */
    void onEvent( EventType type, Object data );
}

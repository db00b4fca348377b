// Stand-in for the plugin host's API: an operation that conflicts with the entries, such as a name
// that is not allowed or already taken.
package com.inet.drive.api;

import java.io.IOException;

public class DriveOperationConflictException extends IOException {

    /**
     * The kinds of conflict.
     */
    public enum CONFLICT {
        invalidName, alreadyExists
    }

    /**
     * The conflict of one entry.
     */
    public static class SingleEntryConflict {

        private final String existingID;

        private final String sourceID;

        private final CONFLICT conflict;

        private final String message;

        public SingleEntryConflict( String existingID, String sourceID, CONFLICT conflict, String message ) {
            this.existingID = existingID;
            this.sourceID = sourceID;
            this.conflict = conflict;
            this.message = message;
        }

        public CONFLICT getConflict() {
            return conflict;
        }
    }

    private final SingleEntryConflict conflict;

    private DriveOperationConflictException( SingleEntryConflict conflict ) {
        super( conflict.message );
        this.conflict = conflict;
    }

    public SingleEntryConflict getConflict() {
        return conflict;
    }

    /**
     * @param canOverwrite whether the user may overwrite the other entry
     * @param conflict the conflict
     * @return the exception
     */
    public static DriveOperationConflictException createSingleConflictException( boolean canOverwrite, SingleEntryConflict conflict ) {
        return new DriveOperationConflictException( conflict );
    }

    public static SingleEntryConflict createAlreadyExistConflict( String existingID, String sourceID, String name, String path, boolean isFolder ) {
        return new SingleEntryConflict( existingID, sourceID, CONFLICT.alreadyExists, DriveUtils.MSG.getMsg( "drive.entry.alreadyexists", name, path ) );
    }
}

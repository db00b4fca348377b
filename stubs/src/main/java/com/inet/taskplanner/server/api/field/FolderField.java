// Stand-in for the plugin host's API: a form input.
package com.inet.taskplanner.server.api.field;

public class FolderField extends Field {

    public FolderField( String key, String label ) {
        super( key, label );
    }
}

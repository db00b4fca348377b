// Stand-in for the plugin host's API: a check box.
package com.inet.taskplanner.server.api.field;

public class BooleanField extends Field {

    private final String description;

    public BooleanField( String key, String label, String description ) {
        super( key, label );
        this.description = description;
    }
}

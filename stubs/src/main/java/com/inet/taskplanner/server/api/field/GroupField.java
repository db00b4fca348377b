// Stand-in for the plugin host's API: a form input.
package com.inet.taskplanner.server.api.field;

public class GroupField extends Field {

    public GroupField( String key, String label ) {
        super( key, label );
    }
}

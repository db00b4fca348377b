// Stand-in for the plugin host's API: a file name format input.
package com.inet.taskplanner.server.api.field;

public class FilenameField extends TextField {

    public FilenameField( String key, String label ) {
        super( key, label );
    }
}

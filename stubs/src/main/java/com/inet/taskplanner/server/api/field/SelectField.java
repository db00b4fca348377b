// Stand-in for the plugin host's API: a choice among options.
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

public class SelectField extends Field {

    private final List<LocalizedKey> options;

    public SelectField( String key, String label, List<LocalizedKey> options ) {
        super( key, label );
        this.options = options;
    }
}

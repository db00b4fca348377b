// Stand-in for the plugin host's API: an input of a job's or action's form.
package com.inet.taskplanner.server.api.field;

import java.util.List;

public abstract class Field {

    private final String key;

    private final String label;

    private String value;

    private List<FieldCondition> conditions = List.of();

    protected Field( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    public void setConditions( List<FieldCondition> conditions ) {
        this.conditions = conditions;
    }
}

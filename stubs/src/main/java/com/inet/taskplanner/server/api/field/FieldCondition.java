// Stand-in for the plugin host's API: shows or enables a field depending on another field's value.
package com.inet.taskplanner.server.api.field;

public class FieldCondition {

    /**
     * How the other field's value is compared.
     */
    public enum OP {
        equals, notequal
    }

    private final boolean visibility;

    private final Field field;

    private final OP op;

    private final String value;

    private FieldCondition( boolean visibility, Field field, OP op, String value ) {
        this.visibility = visibility;
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public static FieldCondition visible( Field field, OP op, String value ) {
        return new FieldCondition( true, field, op, value );
    }

    public static FieldCondition disabled( Field field, OP op, String value ) {
        return new FieldCondition( false, field, op, value );
    }
}

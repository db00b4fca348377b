// Stand-in for the plugin host's API: a password input, or a text area for a secret such as a key.
package com.inet.taskplanner.server.api.field;

public class PasswordField extends Field {

    private String alreadySetLabel;

    public PasswordField( String key, String label ) {
        super( key, label );
    }

    public static PasswordField passwordFieldAsTextArea( String key, String label, String alreadySetLabel ) {
        PasswordField field = new PasswordField( key, label );
        field.alreadySetLabel = alreadySetLabel;
        return field;
    }
}

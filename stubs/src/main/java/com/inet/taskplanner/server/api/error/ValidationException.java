// Stand-in for the plugin host's API: a definition that is not valid, with the messages for the user.
package com.inet.taskplanner.server.api.error;

import java.util.List;

public class ValidationException extends Exception {

    private final List<String> messages;

    public ValidationException( String... messages ) {
        super( String.join( "\n", messages ) );
        this.messages = List.of( messages );
    }

    public List<String> getMessages() {
        return messages;
    }
}

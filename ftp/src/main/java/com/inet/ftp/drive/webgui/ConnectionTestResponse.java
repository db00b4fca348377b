package com.inet.ftp.drive.webgui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Response of a connection test: whether the connection succeeded, and the message for the user.
 */
@JsonData
public class ConnectionTestResponse {

    private boolean success;

    @Nonnull
    private String message;

    /**
     * Creates the response.
     *
     * @param success true if the connection and login succeeded
     * @param message the success message or the error message
     */
    public ConnectionTestResponse( boolean success, @Nonnull String message ) {
        this.success = success;
        this.message = message;
    }

    /**
     * @return true if the connection and login succeeded
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the success message or the error message
     */
    public @Nonnull String getMessage() {
        return message;
    }

}

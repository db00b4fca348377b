package com.inet.ftp.drive.webgui;

import com.inet.annotations.JsonData;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Request for a connection test, containing the mount-point JSON properties.
 */
@JsonData
public class ConnectionTestRequest {

    /**
     * Only set by JSON deserialization through the private constructor. No setter exists, so the
     * map arrives as sent.
     */
    @Nonnull
    private Map<String, String> properties;

    private ConnectionTestRequest() {
        // for JSON builder
    }

    /**
     * Get the properties of the mount point to test.
     *
     * @return the properties with key-value pairs.
     */
    public @Nonnull Map<String, String> getProperties() {
        return properties;
    }

}

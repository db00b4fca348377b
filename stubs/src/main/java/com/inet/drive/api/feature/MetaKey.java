// Stand-in for the plugin host's API: the key of an entry's meta data.
package com.inet.drive.api.feature;

/**
 * @param <T> the type of the value
 */
public class MetaKey<T> {

    private final String key;

    public MetaKey( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

// Stand-in for the plugin host's API: a key with its display text.
package com.inet.config.structure.model;

public class LocalizedKey {

    private final String key;

    private final String displayName;

    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }
}

// Stand-in for the plugin host's API: the stored settings of a task's job or action.
package com.inet.taskplanner.server.api.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @param <T> the type of the definition
 */
public abstract class AbstractDefinition<T extends AbstractDefinition<T>> {

    private final String extensionName;

    private final Map<String, String> properties = new LinkedHashMap<>();

    protected AbstractDefinition( String extensionName ) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty( String key ) {
        return properties.get( key );
    }

    public void setProperty( String key, String value ) {
        properties.put( key, value );
    }
}

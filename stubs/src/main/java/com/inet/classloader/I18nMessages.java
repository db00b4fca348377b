// Stand-in for the plugin host's API: the messages of a resource bundle.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the bundle's base name
     * @param cls the class whose loader reads the bundle
     */
    public I18nMessages( String bundleName, Class<?> cls ) {
        this.bundleName = bundleName;
        this.loader = cls.getClassLoader();
    }

    public ResourceBundle getBundle() {
        return ResourceBundle.getBundle( bundleName, Locale.ROOT, loader );
    }

    /**
     * @param key the message key
     * @param args the values for the message's placeholders
     * @return the formatted message
     */
    public String getMsg( String key, Object... args ) {
        return MessageFormat.format( getBundle().getString( key ), args );
    }
}

// Stand-in for the plugin host's API: joins resources into one web file.
package com.inet.file;

import com.google.gson.Gson;
import com.inet.classloader.I18nMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class FileCombiner {

    /**
     * The joined content of a web file.
     */
    public static class CombinedFile {

        private final String contentType;

        private final StringBuilder content = new StringBuilder();

        public CombinedFile( String contentType ) {
            this.contentType = contentType;
        }

        /**
         * Appends a resource, read through the class.
         * @param cls the class that reads it
         * @param name the resource's name, relative to the class or absolute
         * @throws IllegalArgumentException if there is no such resource
         */
        public void add( Class<?> cls, String name ) {
            try( InputStream in = cls.getResourceAsStream( name ) ) {
                if( in == null ) {
                    throw new IllegalArgumentException( "Missing resource " + name + " of " + cls.getName() );
                }
                content.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) ).append( '\n' );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        /**
         * Makes the messages available to the script, as the object window.msg of keys and texts.
         * @param messages the messages
         */
        public void addMessages( I18nMessages messages ) {
            ResourceBundle bundle = messages.getBundle();
            TreeMap<String, String> texts = new TreeMap<>();
            bundle.keySet().forEach( key -> texts.put( key, bundle.getString( key ) ) );
            content.append( "window.msg = Object.assign( window.msg || {}, " ).append( new Gson().toJson( texts ) ).append( " );\n" );
        }

        public String getContentType() {
            return contentType;
        }

        public String getContent() {
            return content.toString();
        }
    }
}

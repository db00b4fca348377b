// Stand-in for the plugin host's API: reads a definition's properties and resolves the placeholders of
// paths and file names: [filename] (the name without its extension), [date], [time] and each [key]
// of a result's variables.
package com.inet.taskplanner.server.api.action;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class ResultActionHelper {

    /**
     * @return the value, or "" when it is missing or blank
     */
    public static String getNonEmptyProperty( Map<String, String> properties, String key ) {
        return getNonEmptyProperty( properties, key, "" );
    }

    /**
     * @return the value, or the default when it is missing or blank
     */
    public static String getNonEmptyProperty( Map<String, String> properties, String key, String defaultValue ) {
        String value = properties.get( key );
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * @param format a file name format
     * @return the format without surrounding white space
     */
    public static String normalize( String format ) {
        return format.trim();
    }

    /**
     * @param fileName the name of the file that the text is for
     * @param text a text with placeholders, may be null
     * @return the text with its placeholders resolved
     */
    public String resolvePlaceholder( String fileName, String text ) {
        return text == null ? null : resolve( text, fileName, Map.of() );
    }

    /**
     * @param fileName the name of the file
     * @param format the format of the new name
     * @param variables the values of further placeholders, may be null
     * @return the new name, with the file's extension
     */
    public String resolveFilenamePlaceholder( String fileName, String format, Map<String, String> variables ) {
        int dot = fileName.lastIndexOf( '.' );
        String extension = dot > 0 ? fileName.substring( dot ) : "";
        return resolve( format, fileName, variables == null ? Map.of() : variables ) + extension;
    }

    private static String resolve( String text, String fileName, Map<String, String> variables ) {
        int dot = fileName.lastIndexOf( '.' );
        LocalDateTime now = LocalDateTime.now();
        String result = text.replace( "[filename]", dot > 0 ? fileName.substring( 0, dot ) : fileName )
                            .replace( "[date]", now.format( DateTimeFormatter.ISO_LOCAL_DATE ) )
                            .replace( "[time]", now.format( DateTimeFormatter.ofPattern( "HH-mm-ss" ) ) );
        for( Map.Entry<String, String> variable : variables.entrySet() ) {
            result = result.replace( "[" + variable.getKey() + "]", variable.getValue() );
        }
        return result;
    }
}

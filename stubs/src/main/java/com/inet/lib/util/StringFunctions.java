// Stand-in for the plugin host's API: string helpers.
package com.inet.lib.util;

public class StringFunctions {

    public static boolean isEmpty( String text ) {
        return text == null || text.isEmpty();
    }

    /**
     * @param th an error
     * @return the message of the innermost cause that has one, else the name of the error type
     */
    public static String getUserFriendlyErrorMessage( Throwable th ) {
        String message = th.getClass().getSimpleName();
        for( Throwable t = th; t != null; t = t.getCause() ) {
            if( !isEmpty( t.getMessage() ) ) {
                message = t.getMessage();
            }
        }
        return message;
    }
}

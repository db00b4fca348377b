// Stand-in for the plugin host's API: rethrows any throwable unchecked.
package com.inet.error;

public class ErrorCode {

    /**
     * Throws the given throwable as it is, checked or not.
     * @param th the throwable
     * @return never returns; the type lets callers write "throw ErrorCode.throwAny( th )"
     */
    public static RuntimeException throwAny( Throwable th ) {
        throw ErrorCode.<RuntimeException>sneaky( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T sneaky( Throwable th ) throws T {
        throw (T)th;
    }
}

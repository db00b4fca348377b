/*
 * Checks the rules of the shared FTP connection settings through FtpDefinition.validate,
 * FtpDefinition.getSummary and LoginSettings.resolveLoginType. It covers which values validation
 * refuses and with what first message, what the first two summary entries show, and how the login
 * type is picked from the protocol and the login keys. Every case builds its settings with the
 * definition helper, so each one differs from a valid default only in the keys it names.
 */
package com.inet.ftp.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.ftp.shared.FtpDefinition.LogonType;
import com.inet.lib.util.Encryption;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The rules of the connection settings that the task planner's FTP action and job share.
 */
public class FtpDefinitionTest {

    /**
     * Starts from a "result.ftp" definition whose server is already a valid name, then sets the
     * arguments as key and value pairs in order, so a "server" pair replaces the preset name; an
     * odd number of arguments fails with an index out of range.
     */
    private static ResultActionDefinition definition( String... keysAndValues ) {
        ResultActionDefinition definition = new ResultActionDefinition( "result.ftp" );
        definition.setProperty( "server", "ftp.example.test" );
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            definition.setProperty( keysAndValues[i], keysAndValues[i + 1] );
        }
        return definition;
    }

    /**
     * Fails the test unless validate throws, and returns only the first of the exception's
     * messages; validate gets null as its second argument.
     */
    private static String invalid( ResultActionDefinition definition ) {
        return assertThrows( ValidationException.class, () -> FtpDefinition.validate( definition, null ) ).getMessages().get( 0 );
    }

    @Test
    public void validateRejectsBadConnectionSettings() throws Exception {
        // Only the server is set here, so validation must pass with no protocol, port or login
        // keys at all.
        FtpDefinition.validate( definition(), null );
        // A server of only spaces counts as unset, not as a name with invalid characters.
        assertEquals( "No server is set.", invalid( definition( "server", "  " ) ) );
        assertEquals( "The server name contains invalid characters.", invalid( definition( "server", "ftp%zz" ) ) );
        // No protocol is set in this case or the next two, yet the values under portftp, portsftp
        // and portftps are all still checked; 0 and 65536 lie just outside the allowed range.
        assertEquals( "The port must lie between 1 and 65535.", invalid( definition( "portftp", "0" ) ) );
        assertEquals( "The port must lie between 1 and 65535.", invalid( definition( "portsftp", "65536" ) ) );
        assertEquals( "The port is not a number.", invalid( definition( "portftps", "x21" ) ) );
        // The private key is stored encoded like a password; only the message's fixed prefix is
        // compared, because the loader's own detail follows it.
        assertTrue( invalid( definition( "protocol", "sftp", "logintype_secure", "USER_KEYFILE", "privatekey",
                                         Encryption.encodePassword( "not a key" ) ) ).startsWith( "The private key cannot be loaded: " ) );
    }

    @ParameterizedTest
    @CsvSource( { "sftp,portsftp,22", "ftps,portftps,990", "ftpes,portftp,21", "ftp,portftp,21" } )
    public void summaryShowsTheUrlWithThePortOfTheProtocol( String protocol, String portKey, String defaultPort ) {
        assertEquals( "URL: " + protocol + "://ftp.example.test:" + defaultPort,
                      FtpDefinition.getSummary( definition( "protocol", protocol ) ).getEntries().get( 0 ).toString() );
        assertEquals( "URL: " + protocol + "://ftp.example.test:2121",
                      FtpDefinition.getSummary( definition( "protocol", protocol, portKey, "2121" ) ).getEntries().get( 0 ).toString() );
    }

    @Test
    public void summaryShowsTheUserOrAnonymous() {
        // The second summary entry shows the user; a lower case "anonymous" login type hides the
        // set user name and shows Anonymous instead.
        assertEquals( "User Name: bob", FtpDefinition.getSummary( definition( "username", "bob" ) ).getEntries().get( 1 ).toString() );
        assertEquals( "User Name: Anonymous",
                      FtpDefinition.getSummary( definition( "username", "bob", "logintype", "anonymous" ) ).getEntries().get( 1 ).toString() );
    }

    @Test
    public void loginTypeFollowsTheProtocol() {
        // With no logintype key, the anonymouslogin flag gives ANONYMOUS.
        assertEquals( LogonType.ANONYMOUS, LoginSettings.resolveLoginType( Map.of( "anonymouslogin", "true" ) ) );
        // An explicit logintype wins over the anonymouslogin flag.
        assertEquals( LogonType.USER_PASSWORD, LoginSettings.resolveLoginType( Map.of( "anonymouslogin", "true", "logintype", "USER_PASSWORD" ) ) );
        // For sftp the type is read from logintype_secure, which allows USER_KEYFILE.
        assertEquals( LogonType.USER_KEYFILE, LoginSettings.resolveLoginType( Map.of( "protocol", "sftp", "logintype_secure", "USER_KEYFILE" ) ) );
        // For ftps, ANONYMOUS given in logintype still comes out as USER_PASSWORD.
        assertEquals( LogonType.USER_PASSWORD, LoginSettings.resolveLoginType( Map.of( "protocol", "ftps", "logintype", "ANONYMOUS" ) ) );
        // With no login keys, the type defaults to USER_PASSWORD.
        assertEquals( LogonType.USER_PASSWORD, LoginSettings.resolveLoginType( Map.of( "protocol", "ftp" ) ) );
    }
}

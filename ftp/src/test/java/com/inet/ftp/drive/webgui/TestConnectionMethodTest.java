/*
 * Calls the connection-test service method that the plugin registered against a real local FTP
 * server, once with the right password and once with a wrong one. Each request is written as JSON
 * and parsed with Gson into ConnectionTestRequest. The test then checks the success flag and the
 * message of each ConnectionTestResponse.
 */
package com.inet.ftp.drive.webgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.TestServers;
import com.inet.host.ExampleHost;
import com.inet.remote.gui.angular.ServiceMethod;

import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection test of the mount configuration form, through the service method that the plugin registered.
 */
public class TestConnectionMethodTest {

    private static ConnectionTestResponse test( int port, String password ) throws Exception {
        // A new host is built for each call; index 0 works because the plugin registers a single
        // ServiceMethod.
        ServiceMethod<?, ?> method = new ExampleHost( FtpServerPlugin.class.getName(), ExampleHost.LOADED_PLUGINS ).getPluginManager()
                                                                                                                   .get( ServiceMethod.class ).get( 0 );
        // The property keys match the mount configuration, with "logintype" USER_PASSWORD added.
        // The password is inserted without JSON escaping, so it must not contain quotes or
        // backslashes; "secret" and "wrong" qualify.
        String json = "{ \"properties\": { \"protocol\": \"ftp\", \"server\": \"127.0.0.1\", \"portftp\": \"" + port
            + "\", \"passive\": \"true\", \"logintype\": \"USER_PASSWORD\", \"username\": \"user\", \"password\": \"" + password + "\" } }";
        return (ConnectionTestResponse)method.invoke( null, null, new Gson().fromJson( json, ConnectionTestRequest.class ) );
    }

    @Test
    public void answersSuccessOrTheError( @TempDir Path dir ) throws Exception {
        // The same folder serves as the server's home and its work directory, which plain "ftp"
        // does not use.
        FtpServer server = TestServers.startFtp( "ftp", dir, dir );
        try {
            ConnectionTestResponse response = test( TestServers.getPort( server ), TestServers.PASSWORD );
            assertTrue( response.isSuccess() );
            assertEquals( "The connection was established successfully.", response.getMessage() );
            response = test( TestServers.getPort( server ), "wrong" );
            assertFalse( response.isSuccess() );
            // A failed login returns the server's reply, beginning with FTP code 530; the full
            // message is passed to the assertion so it shows up in a failure.
            assertTrue( response.getMessage().startsWith( "530 " ), response.getMessage() );
        } finally {
            // finally stops the server even when an assertion fails.
            server.stop();
        }
    }
}

/*
 * Tries a live login to an FTP, FTPS or SFTP server using mount-point properties sent from the web
 * UI, and reports whether it worked. invoke casts the request body and hands it to testConnection.
 * testConnection builds ConnectionSettings from the properties, picks a connector for the
 * protocol, connects and then disconnects. The outcome is wrapped in a ConnectionTestResponse
 * holding a success flag and a message.
 */
package com.inet.ftp.drive.webgui;

import com.inet.drive.webgui.pluginapi.MountUIHelper;
import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.drive.ConnectionSettings;
import com.inet.ftp.shared.connector.Connector;
import com.inet.ftp.shared.connector.FtpConnector;
import com.inet.ftp.shared.connector.SftpConnector;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class TestConnectionMethod extends ServiceMethod<ConnectionTestRequest, ConnectionTestResponse> {

    @Override
    public String getMethodName() {
        return "ftp.drive.testconnection";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response,
            Object object) throws IOException {
        // The cast runs outside testConnection's try block, so a body of any other type raises
        // ClassCastException to the caller instead of producing a failed response.
        return testConnection(request, response, (ConnectionTestRequest)object);
    }

    public ConnectionTestResponse testConnection(HttpServletRequest request, HttpServletResponse response,
            ConnectionTestRequest testRequest) throws IOException {
        @Nonnull
        Map<String, String> properties = testRequest.getProperties();
        // Runs on the request's own map before ConnectionSettings is built, so the settings read
        // the map as resolvePassword leaves it.
        MountUIHelper.resolvePassword(properties);
        ConnectionSettings settings = new ConnectionSettings(properties);
        try {
            Logger logger = FtpServerPlugin.DRIVE_LOGGER;
            Connector connector;
            // Implicit TLS ("ftps") passes true to the FTPSClient constructor and explicit TLS
            // ("ftpes") passes false. Any protocol value not listed falls through to plain FTP.
            switch (settings.getProtocol()) {
                case "ftps":
                    connector = new FtpConnector(new FTPSClient(true), logger);
                    break;
                case "ftpes":
                    connector = new FtpConnector(new FTPSClient(false), logger);
                    break;
                case "sftp":
                    connector = new SftpConnector(logger);
                    // A key is set only when the settings hold one; otherwise the SFTP login uses
                    // the username and password passed to connect.
                    if (settings.getPrivateKey() != null) {
                        ((SftpConnector)connector).setPrivateKey(settings.getPrivateKey());
                    }
                    break;
                case "ftp":
                default:
                    connector = new FtpConnector(new FTPClient(), logger);
            }
            // connect to test settings
            connector.connect(settings.getHost(), settings.getPort(), settings.getUsername(), settings.getPassword(),
                    settings.isPassive());
            connector.disconnect();
            return new ConnectionTestResponse(true,
                                              FtpServerPlugin.MSG.getMsg("ftp.drive.test.success"));
        } catch (Exception e) {
            // Every failure ends here, whether from building the connector, connect or disconnect.
            // It is logged only at debug level and returned as a normal response with a false
            // flag, so the call itself still succeeds.
            FtpServerPlugin.DRIVE_LOGGER.debug(e);
            return new ConnectionTestResponse(false,
                                              StringFunctions.getUserFriendlyErrorMessage(e));
        }
    }
}

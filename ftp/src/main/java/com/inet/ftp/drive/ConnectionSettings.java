/*
 * Reads a drive mount's configuration map into connection parameters. The result also serves as
 * the key of ConnectionPool, so equals and hashCode cover every field, including password and
 * private key, and mounts with identical values share pooled connections. The constructor picks
 * the port key by protocol and falls back to a default port on unreadable input. It fills in the
 * credentials unless the protocol is plain FTP with anonymous logon. Fields are set only in the
 * constructor.
 */
package com.inet.ftp.drive;

import static com.inet.ftp.shared.FtpResultHandler.decryptPassword;
import static com.inet.ftp.shared.LoginSettings.getSetting;
import static com.inet.ftp.shared.LoginSettings.resolveLoginType;

import com.inet.ftp.shared.FtpDefinition.LogonType;
import com.inet.ftp.FtpServerPlugin;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.net.ftp.FTP;

/**
 * Settings of a FTP connection.
 */
public class ConnectionSettings {

    @Nonnull
    private String host;

    @Nonnull
    private String protocol;

    private int port;

    private boolean passive;

    @Nullable
    private String username;

    @Nullable
    private String password;

    @Nullable
    private String privateKey;

    /**
     * Create new ConnectionSettings from the properties of the entry.
     *
     * @param entry the configuration
     */
    public ConnectionSettings( @Nonnull Map<String, String> entry ) {
        // Resolved once. It decides whether a private key is read and whether credentials are read
        // at all.
        LogonType type = resolveLoginType( entry );
        // Trimmed. A missing "server" entry gives an empty host rather than null.
        this.host = entry.getOrDefault( "server", "" ).trim();
        this.protocol = getSetting( entry, "protocol", "ftp" );
        this.passive = Boolean.parseBoolean( getSetting( entry, "passive", "false" ) );
        String portString;
        // ftps reads "portftps" (default 990) and sftp reads "portsftp" (default 22). ftpes, ftp
        // and any unknown protocol share "portftp" (default 21). An unknown protocol is also
        // treated as plain FTP by ConnectionPool.
        switch( protocol )
        {
            case "ftps" :
            {
                portString = getSetting( entry, "portftps", "990" );
                break;
            }
            case "ftpes" :
            {
                portString = getSetting( entry, "portftp", "21" );
                break;
            }
            case "sftp" :
            {
                portString = getSetting( entry, "portsftp", "22" );
                if( LogonType.USER_KEYFILE == type )
                {
                    // Set only for sftp with the USER_KEYFILE logon type. A missing entry gives an
                    // empty string, which is non-null, so ConnectionPool still passes it to
                    // setPrivateKey.
                    privateKey = entry.getOrDefault( "privatekey", "" );
                }
                break;
            }
            case "ftp" :
            default :
            {
                portString = getSetting( entry, "portftp", "21" );
            }
        }
        try
        {
            // For example, "2121" gives port 2121. "abc" throws NumberFormatException, which is
            // caught, and FTP.DEFAULT_PORT (21) is used whatever the protocol.
            this.port = Integer.parseInt( portString );
        }
        catch( Throwable th )
        {
            this.port = FTP.DEFAULT_PORT;
        }

        // Credentials are skipped only when the logon is ANONYMOUS and the protocol is "ftp",
        // compared without regard to case, and then username and password stay null. An anonymous
        // sftp or ftps mount still reads them.
        if( type != LogonType.ANONYMOUS || !protocol.equalsIgnoreCase( "ftp" ) )
        {
            this.username = entry.get( "username" );
            // Checks the raw "logintype_secure" value instead of the resolved type. When it
            // matches, the password is the key's passphrase, used as stored. Otherwise the stored
            // password is decrypted.
            if( "USER_KEYFILE".equals( entry.get( "logintype_secure" ) ) )
            {
                this.password = entry.get( "passwordForPrivateKey" );
            }
            else
            {
                this.password = decryptPassword( entry.get( "password" ), FtpServerPlugin.DRIVE_LOGGER );
            }
        }
    }

    /**
     * @return the server hostname
     */
    @Nonnull
    public String getHost() {
        return host;
    }

    /**
     * @return the protocol, e.g. ftp, ftps, ftpes or sftp
     */
    @Nonnull
    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the server port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return true if passive mode should be used
     */
    public boolean isPassive() {
        return passive;
    }

    /**
     * @return the username of the connection or null if anonymous mode is used
     */
    @Nullable
    public String getUsername() {
        return username;
    }

    /**
     * @return the password of the connection
     */
    @Nullable
    public String getPassword() {
        return password;
    }

    /**
     * @return the private key in case of a sftp as string (only for sftp useable)
     */
    @Nullable
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public int hashCode() {
        // Hashes every field, in line with equals, so settings that differ only in password or key
        // use separate pool lists and separate locks.
        return Objects.hash( passive, password, port, privateKey, protocol, host, username );
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        ConnectionSettings other = (ConnectionSettings)obj;
        // Compares the same seven fields as hashCode. Null username, password or key compare equal
        // to null.
        return passive == other.passive && Objects.equals( password, other.password ) && port == other.port
                && Objects.equals( privateKey, other.privateKey ) && Objects.equals( protocol, other.protocol ) && Objects.equals( host, other.host )
                && Objects.equals( username, other.username );
    }

}

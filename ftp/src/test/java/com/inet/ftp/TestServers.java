package com.inet.ftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * Real servers in-process on 127.0.0.1 and free ports, each serving one home directory, with the user "user" and
 * the password "secret": Apache FtpServer for ftp, ftps and ftpes (also anonymous), MINA SSHD for sftp (also with
 * a key made here). The caller stops them.
 */
public class TestServers {

    public static final String USER = "user";

    public static final String PASSWORD = "secret";

    /**
     * Starts an FTP server; for "ftps" and "ftpes" with a keystore made by the JDK's keytool.
     *
     * @param protocol ftp, ftps or ftpes
     * @param home the directory that the server serves
     * @param work a directory for the keystore
     * @return the started server; getPort( server ) tells its port
     */
    public static FtpServer startFtp( String protocol, Path home, Path work ) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress( "127.0.0.1" );
        listener.setPort( 0 );
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress( "127.0.0.1" );
        data.setPassiveExternalAddress( "127.0.0.1" );
        listener.setDataConnectionConfiguration( data.createDataConnectionConfiguration() );
        if( !protocol.equals( "ftp" ) ) {
            File keystore = work.resolve( "keystore.p12" ).toFile();
            Process keytool = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair",
                                                  "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                                                  "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass",
                                                  PASSWORD ).inheritIO().start();
            if( keytool.waitFor() != 0 ) {
                throw new IllegalStateException( "keytool failed" );
            }
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile( keystore );
            ssl.setKeystorePassword( PASSWORD );
            ssl.setKeystoreType( "PKCS12" );
            listener.setSslConfiguration( ssl.createSslConfiguration() );
            listener.setImplicitSsl( protocol.equals( "ftps" ) );
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener( "default", listener.createListener() );
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for( String name : List.of( USER, "anonymous" ) ) {
            BaseUser user = new BaseUser();
            user.setName( name );
            user.setPassword( name.equals( USER ) ? PASSWORD : null );
            user.setHomeDirectory( home.toString() );
            user.setAuthorities( List.of( new WritePermission() ) );
            users.save( user );
        }
        factory.setUserManager( users );
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static int getPort( FtpServer server ) {
        return ( (DefaultFtpServer)server ).getListener( "default" ).getPort();
    }

    /**
     * Starts an SFTP server that takes the password, and the key if one is given.
     *
     * @param home the directory that the server serves as "/"
     * @param key a key pair whose public key may log in, or null
     * @return the started server
     */
    public static SshServer startSftp( Path home, KeyPair key ) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost( "127.0.0.1" );
        sshd.setPort( 0 );
        sshd.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
        sshd.setPasswordAuthenticator( ( user, password, session ) -> USER.equals( user ) && PASSWORD.equals( password ) );
        if( key != null ) {
            PublicKey publicKey = new ByteArrayBuffer( key.getPublicKeyBlob() ).getRawPublicKey();
            sshd.setPublickeyAuthenticator( ( user, offered, session ) -> USER.equals( user ) && KeyUtils.compareKeys( publicKey, offered ) );
        }
        sshd.setSubsystemFactories( List.of( new SftpSubsystemFactory() ) );
        sshd.setFileSystemFactory( new VirtualFileSystemFactory( home ) );
        sshd.start();
        return sshd;
    }

    /**
     * @return a new RSA key pair
     */
    public static KeyPair newKey() throws Exception {
        return KeyPair.genKeyPair( new JSch(), KeyPair.RSA, 2048 );
    }

    /**
     * @param key a key pair
     * @param passphrase the passphrase to encrypt it with, or null
     * @return the private key in PEM form
     */
    public static String privateKey( KeyPair key, String passphrase ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if( passphrase == null ) {
            key.writePrivateKey( out );
        } else {
            key.writePrivateKey( out, passphrase.getBytes() );
        }
        return out.toString();
    }
}

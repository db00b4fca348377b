/*
 * Implements Connector over an SSH session with JSch, using a single sftp channel that connect
 * opens; every other method goes straight to that channel, so connect must run first.
 * Authentication uses a private key when setPrivateKey supplied one, otherwise the password;
 * passiveMode has no effect here. Results are converted to FileAttributes and FTPFile so that
 * callers see the same shapes as with FTP.
 */
package com.inet.ftp.shared.connector;

import com.inet.ftp.drive.FileAttributes;
import com.inet.ftp.shared.logger.SftpLogger;
import com.inet.logging.Logger;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.apache.commons.net.ftp.FTPFile;

/**
 * {@link Connector} for SFTP.
 */
public class SftpConnector implements Connector {

    /**
     * JSch.setLogger is static, so this one logger serves all JSch instances from the moment the
     * class loads.
     */
    static
    {
        JSch.setLogger( new SftpLogger() );
    }

    private Session session;

    private ChannelSftp channel;

    /**
     * Key content set through setPrivateKey; null or empty selects password authentication in
     * connect.
     */
    private String privateKey;

    private Logger logger;

    /**
     * @param logger {@link Logger}
     */
    public SftpConnector( @Nonnull Logger logger )
    {
        this.logger = logger;
    }

    @Override
    public void connect( String server, int port, String user, String password, boolean passiveMode ) throws Exception
    {
        JSch jsch = new JSch();
        session = jsch.getSession( user, server, port );
        session.setConfig( "StrictHostKeyChecking", "no" );
        if( privateKey != null && privateKey.length() > 0 )
        {
            // With a key, the password serves as the key's passphrase (null if absent) instead of
            // being sent as a login password.
            jsch.addIdentity( "SFTP Identity " + user, privateKey.getBytes(), null, password == null ? null : password.getBytes() );
        }
        else
        {
            session.setPassword( password );
        }
        // 10 seconds, given in milliseconds.
        session.setTimeout( 10 * 1000 );
        session.connect();
        channel = (ChannelSftp)session.openChannel( "sftp" );
        channel.connect();
        // UTF-8 is the default; the system property "sftp.encoding" overrides it, and an error
        // while applying that property is logged rather than failing the connection.
        channel.setFilenameEncoding( "UTF-8" );
        try
        {
            String sftpEncoding = System.getProperty( "sftp.encoding" );
            if( sftpEncoding != null )
            {
                channel.setFilenameEncoding( sftpEncoding );
            }
        }
        catch( Exception e )
        {
            logger.error( e );
        }
        channel.setPty( false );
    }

    @Override
    public void disconnect()
    {
        // The channel is closed before the session that carries it.
        channel.exit();
        session.disconnect();
    }

    @Override
    public void changeDirectory( String path ) throws Exception
    {
        channel.cd( path );
    }

    @Override
    public boolean isDirectory( String path ) throws Exception
    {
        try
        {
            // lstat does not follow symbolic links, so a link to a directory reports false; any
            // SFTP error also yields false.
            return channel.lstat( path ).isDir();
        }
        catch( SftpException e )
        {
            logger.debug( e );
            // ok, not a directory
            return false;
        }
    }

    @Override
    public FileAttributes getAttributes( String path ) throws Exception
    {
        try
        {
            SftpATTRS attrs = channel.lstat( path );
            return attrs != null ? FileAttributes.fromSftp( attrs ) : null;
        }
        catch( SftpException e )
        {
            // Only "no such file" maps to null; every other SFTP error reaches the caller.
            if( e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE )
            {
                return null;
            }
            throw e;
        }
    }

    @Override
    public void rename( String from, String to ) throws Exception
    {
        channel.rename( from, to );
    }

    @Override
    public void deleteFile( String path ) throws Exception
    {
        channel.rm( path );
    }

    @Override
    public void removeDirectory( String path ) throws Exception
    {
        channel.rmdir( path );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public List<FTPFile> listFiles() throws Exception
    {
        List<FTPFile> files = new ArrayList<>();
        // Lists the channel's current directory, i.e. the one last set by changeDirectory.
        for( LsEntry entry : (Vector<LsEntry>)channel.ls( channel.pwd() ) )
        {
            int type = FTPFile.FILE_TYPE;
            // The directory test comes first; an entry that is neither a directory nor a link is a
            // plain file.
            if( entry.getAttrs().isDir() )
                type = FTPFile.DIRECTORY_TYPE;
            else if( entry.getAttrs().isLink() )
                type = FTPFile.SYMBOLIC_LINK_TYPE;
            Calendar cal = Calendar.getInstance();
            // the modification time is given in seconds
            cal.setTime( new Date( entry.getAttrs().getMTime() * 1000L ) );

            FTPFile file = new FTPFile();
            file.setName( entry.getFilename() );
            file.setSize( entry.getAttrs().getSize() );
            file.setType( type );
            file.setTimestamp( cal );
            // The raw listing is the entry's long-format text as produced by JSch.
            file.setRawListing( entry.toString() );
            files.add( file );
        }
        return files;
    }

    @Override
    public void makeDirectory( String path ) throws Exception
    {
        channel.mkdir( path );
    }

    @Override
    public void upload( InputStream inputStream, String path ) throws Exception
    {
        channel.put( inputStream, path );
    }

    @Override
    public void download( String path, OutputStream outputStream ) throws Exception
    {
        channel.get( path, outputStream );
    }

    /**
     * Set the private key used to log in (public key authentication).
     * 
     * @param privateKey the content of the private key (OpenSSH format).
     */
    public void setPrivateKey( String privateKey )
    {
        // Takes effect only if called before connect, which reads the key.
        this.privateKey = privateKey;
    }

    @Override
    public String getWorkingDirectory() throws Exception
    {
        // Unlike PathPrefixConnector, this returns the server's absolute path unchanged.
        return channel.pwd();
    }

}

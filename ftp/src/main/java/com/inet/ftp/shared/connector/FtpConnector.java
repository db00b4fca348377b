/*
 * Wraps a commons-net FTPClient so that every FTP reply with an error code surfaces as an
 * IOException, even where FTPClient itself only returns a boolean. connect registers a
 * ReplyListener that records the text of the latest 4xx/5xx reply. Each operation clears that
 * record, calls the client, then calls checkReply, which throws if a new error arrived. connect
 * must run before any other method, because the listener is created there and every other method
 * uses it. getAttributes tries MLST first and, once it learns that the server lacks MLST, falls
 * back to listing the parent directory for the lifetime of this instance.
 */
package com.inet.ftp.shared.connector;

import com.inet.ftp.drive.FileAttributes;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * {@link Connector} for FTP.
 */
public class FtpConnector implements Connector {

    /**
     * Receives every command and reply of the client and keeps the latest error reply until it is
     * cleared or thrown.
     */
    private static class ReplyListener implements ProtocolCommandListener {

        /**
         * Text of the most recent 4xx/5xx reply since the last clearReply; null when there is
         * none.
         */
        private String message;

        @Override
        public void protocolCommandSent( ProtocolCommandEvent event )
        {
            // not needed
        }

        @Override
        public void protocolReplyReceived( ProtocolCommandEvent event )
        {
            // Only error replies (code 400 and up) are recorded; 1xx and 3xx intermediate replies
            // and 2xx successes leave the message untouched, and a later error overwrites an
            // earlier one.
            if( !FTPReply.isPositiveCompletion( event.getReplyCode() ) && event.getReplyCode() >= 400 )
            {
                message = event.getMessage();
            }
        }

        private void checkReply() throws IOException
        {
            checkReplyExcept( null );
        }

        /**
         * The ignore code is matched anywhere in the message text; for example, with "530" a reply
         * such as "530 Not logged in" is discarded instead of thrown.
         */
        private void checkReplyExcept( String ignoreCode ) throws IOException
        {
            if( message != null )
            {
                if( ignoreCode == null || !message.contains( ignoreCode ) )
                {
                    throw new IOException( message );
                }
                else
                {
                    clearReply();
                }
            }
        }

        private void clearReply()
        {
            message = null;
        }
    }

    private FTPClient client;

    private boolean mlstSupported = true;

    private ReplyListener replyListener;

    private Logger logger;

    /**
     * @param client {@link FTPClient}
     * @param logger {@link Logger}
     */
    public FtpConnector( FTPClient client, @Nonnull Logger logger )
    {
        this.client = client;
        this.logger = logger;
    }

    @Override
    public void connect( String server, int port, String user, String password, boolean passiveMode ) throws Exception
    {
        // A fresh listener per connection, so no error text from an earlier connection leaks into
        // this one.
        replyListener = new ReplyListener();
        this.client.addProtocolCommandListener( replyListener );
        this.client.setCharset( StandardCharsets.UTF_8 );
        this.client.setAutodetectUTF8( true );
        this.client.setControlEncoding( StandardCharsets.UTF_8.displayName() );
        // The connect timeout is given in milliseconds, so this is 10 seconds.
        this.client.setConnectTimeout( 10 * 1000 );
        this.client.connect( server, port );
        // A 530 reply at this point is tolerated because login follows; any other error reply from
        // the greeting aborts before login.
        replyListener.checkReplyExcept( "530" );

        if( this.client instanceof FTPSClient )
        {
            FTPSClient ssl = (FTPSClient)this.client;
            // Requests a protected (encrypted) data channel for FTPS; PBSZ must be sent before
            // PROT.
            ssl.execPBSZ( 0 );
            ssl.execPROT( "P" );
        }

        // The transfer mode is set before login and applies to every later data connection
        // (listings, uploads, downloads).
        if( passiveMode )
        {
            this.client.enterLocalPassiveMode();
        }
        else
        {
            this.client.enterLocalActiveMode();
        }

        boolean success;

        // A null user means anonymous login with an empty password.
        if( user != null )
        {
            success = this.client.login( user, password );
        }
        else
        {
            // anonymous login with an empty password
            success = this.client.login( "anonymous", "" );  //$NON-NLS-2$ //$NON-NLS-3$
        }
        if( !success )
        {
            replyListener.checkReply();
        }

        // Binary type makes uploads and downloads byte-exact, with no line-ending conversion.
        this.client.setFileType( FTP.BINARY_FILE_TYPE );
    }

    @Override
    public void disconnect()
    {
        // Logout, disconnect and any error reply they record all lead to the catch, which closes
        // the socket once more and swallows its IOException.
        try
        {
            this.client.logout();
            this.client.disconnect();
            replyListener.checkReply();
        }
        catch( Exception e )
        {
            // the socket is closed even if the server has already closed the connection
            try
            {
                this.client.disconnect();
            }
            catch( IOException e2 )
            {
                // ignore
            }
        }
    }

    @Override
    public void changeDirectory( String path ) throws Exception
    {
        // Clearing first keeps a stale error from an earlier command from failing this call.
        replyListener.clearReply();
        this.client.changeWorkingDirectory( path );
        replyListener.checkReply();
    }

    @Override
    public List<FTPFile> listFiles() throws Exception
    {
        replyListener.clearReply();
        FTPFile[] files = this.client.listFiles();
        replyListener.checkReply();
        return Arrays.asList( files );
    }

    @Override
    public void makeDirectory( String path ) throws Exception
    {
        replyListener.clearReply();
        this.client.makeDirectory( path );
        replyListener.checkReply();
    }

    @Override
    public void upload( InputStream inputStream, String path ) throws Exception
    {
        replyListener.clearReply();
        this.client.storeFile( path, inputStream );
        replyListener.checkReply();
    }

    @Override
    public void download( String path, OutputStream outputStream ) throws Exception
    {
        replyListener.clearReply();
        this.client.retrieveFile( path, outputStream );
        replyListener.checkReply();
    }

    @Override
    public boolean isDirectory( String path ) throws Exception
    {
        // Any IOException from getAttributes, including an error reply recorded during the lookup,
        // counts as "not a directory"; other exception types still propagate.
        replyListener.clearReply();
        try
        {
            FileAttributes attributes = getAttributes( path );
            return attributes != null && attributes.isDirectory();
        }
        catch( IOException e )
        {
            logger.debug( e );
            // ok, not a directory
            return false;
        }
    }

    @Override
    public FileAttributes getAttributes( String path ) throws Exception
    {
        replyListener.clearReply();
        // With MLST, an NLST on the path is made first; a null result is taken to mean that no
        // entry of that name exists.
        if( mlstSupported )
        {
            String[] names = client.listNames( path );
            if( names == null )
            {
                // so we can return null only when there is no file with this name
                return null;
            }
            // Discards any error reply from the NLST so that only the MLST outcome is checked.
            replyListener.clearReply();
            FTPFile file = client.mlistFile( path );
            if( file != null )
            {
                replyListener.checkReply();
                return FileAttributes.fromFtp( file );
            }

            // mlistFile returned null. If the server advertises MLST in its features, the entry is
            // treated as absent; otherwise MLST is disabled for every later call on this
            // connector.
            if( client.hasFeature( FTPCmd.MLST ) )
            {
                // the server knows MLST, so there is no file with this name
                return null;
            }
            // MLST is not supported by the server, don't try this again
            mlstSupported = false;
        }

        replyListener.clearReply();
        // The root has no parent that could be listed, so a directory entry with the current time
        // and size 0 is built instead.
        if( "/".equals( path ) )
        {
            FTPFile file = new FTPFile();
            file.setType( FTPFile.DIRECTORY_TYPE );
            file.setTimestamp( Calendar.getInstance() );
            file.setSize( 0 );
            return FileAttributes.fromFtp( file );
        }

        // Splits the path into parent and name, e.g. "docs/a.txt" becomes "/docs/a.txt", last = 5,
        // dirPath "/docs/", fileName "a.txt"; a trailing slash gives an empty name, which matches
        // no entry and yields null.
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        int last = path.lastIndexOf( "/" );
        String dirPath = path.substring( 0, last + 1 );
        String fileName = path.substring( last + 1 );

        FTPFile[] files = this.client.listFiles( StringFunctions.isEmpty( dirPath ) ? null : dirPath );
        // A failed listing of the parent throws rather than being reported as a missing entry.
        replyListener.checkReply();
        for( FTPFile file : files )
        {
            // Names are compared exactly, case included.
            if( file.getName().equals( fileName ) )
            {
                return FileAttributes.fromFtp( file );
            }
        }
        return null;
    }

    @Override
    public void rename( String from, String to ) throws Exception
    {
        replyListener.clearReply();
        this.client.rename( from, to );
        replyListener.checkReply();
    }

    @Override
    public void deleteFile( String path ) throws Exception
    {
        replyListener.clearReply();
        this.client.deleteFile( path );
        replyListener.checkReply();
    }

    @Override
    public void removeDirectory( String path ) throws Exception
    {
        replyListener.clearReply();
        this.client.removeDirectory( path );
        replyListener.checkReply();
    }

    @Override
    public String getWorkingDirectory() throws Exception
    {
        replyListener.clearReply();
        String dir = this.client.printWorkingDirectory();
        replyListener.checkReply();
        return dir;
    }

}

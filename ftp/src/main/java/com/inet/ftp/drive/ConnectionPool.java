/*
 * Pools open connections to FTP, FTPS, FTPES and SFTP servers, keyed by ConnectionSettings.
 * acquire holds the settings' lock while it takes the oldest idle connection that still answers a
 * probe, or else builds and connects a new one wrapped in a PathPrefixConnector. Callers use the
 * result as a Connector, whose methods all forward to the wrapped one. Calling close() puts the
 * connection back into the pool instead of disconnecting it. An idle connection is disconnected
 * only when its own MemoryStoreMap entry times out. The static pools map is the only shared state,
 * and acquire and close change a settings' list only while holding that settings' lock.
 */
package com.inet.ftp.drive;

import com.inet.cache.MemoryStoreMap;
import com.inet.error.ErrorCode;
import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.shared.connector.Connector;
import com.inet.ftp.shared.connector.FtpConnector;
import com.inet.ftp.shared.connector.PathPrefixConnector;
import com.inet.ftp.shared.connector.SftpConnector;
import com.inet.logging.Logger;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * A FTP connection pool. This implementation use a physical connection to
 * the FTP server.
 */
public class ConnectionPool implements Connector, Closeable {

    /**
     * One FIFO list of idle connections per distinct settings. Each idle connection sits alone in
     * a MemoryStoreMap under "connection_pool", so its expiry can be handled on its own. The map is
     * concurrent because it is changed under the locks of different settings.
     */
    @Nonnull
    private static final Map<@Nonnull ConnectionSettings, @Nonnull LinkedList<@Nonnull MemoryStoreMap<String, ConnectionPool>>> pools = new ConcurrentHashMap<>();

    /**
     * Acquire a connection. This method return an old existing connection if it
     * fits to the settings or do a new connection.
     * 
     * @param settings of the client
     * @return the created connection
     */
    @Nonnull
    public static ConnectionPool acquire( @Nonnull ConnectionSettings settings )
    {
        // The lock is held for the whole loop, including the network probe and any new connect. A
        // slow server therefore delays every other acquire and close that waits on the same lock.
        try (ServerLock l = ThreadUtils.getLock( settings ))
        {
            // Lists are never removed from the map. An empty list simply means there is no idle
            // connection for these settings.
            LinkedList<@Nonnull MemoryStoreMap<String, ConnectionPool>> slots = pools.computeIfAbsent( settings, key -> {
                return new LinkedList<>();
            } );

            Logger logger = FtpServerPlugin.DRIVE_LOGGER;

            // The loop ends only by returning a connection or throwing. Each pass takes one
            // container from the head of the list. Since close appends at the tail, the oldest
            // idle connection comes first. A container whose entry is already gone, for example
            // removed on timeout, is dropped and the loop moves on.
            while( true )
            {
                // poll gives null on an empty list, which is the only path that opens a new
                // connection.
                MemoryStoreMap<String, ConnectionPool> poolContainer = slots.poll();
                if( poolContainer == null )
                {
                    try
                    {
                        Connector connector;
                        // In commons-net, FTPSClient(true) means implicit TLS and
                        // FTPSClient(false) means explicit TLS. Any protocol value other than the
                        // three named, including "ftp", gets a plain FTPClient.
                        switch( settings.getProtocol() )
                        {
                            case "ftps" :
                            {
                                FTPSClient ftpClient = new FTPSClient( true );
                                connector = new FtpConnector( ftpClient, logger );
                                break;
                            }
                            case "ftpes" :
                            {
                                FTPSClient ftpClient = new FTPSClient( false );
                                connector = new FtpConnector( ftpClient, logger );
                                break;
                            }
                            case "sftp" :
                            {
                                SftpConnector sftpConn = new SftpConnector( logger );
                                // A key is set only when one is present. ConnectionSettings fills
                                // it only for sftp with the USER_KEYFILE logon type, and then
                                // possibly as an empty string.
                                if( settings.getPrivateKey() != null )
                                {
                                    sftpConn.setPrivateKey( settings.getPrivateKey() );
                                }
                                connector = sftpConn;
                                break;
                            }
                            default :
                            {
                                FTPClient ftpClient = new FTPClient();
                                connector = new FtpConnector( ftpClient, logger );
                            }
                        }
                        connector = new PathPrefixConnector( connector );

                        // The connection is made here, before it is wrapped. A ConnectionPool
                        // object is therefore always connected when acquire returns it. Username
                        // and password may be null for anonymous plain FTP.
                        connector.connect( settings.getHost(), settings.getPort(), settings.getUsername(), settings.getPassword(), settings.isPassive() );
                        return new ConnectionPool( connector, settings );
                    }
                    catch( Exception ex )
                    {
                        // Any failure is rethrown unchecked through ErrorCode.throwAny, and
                        // nothing is added to the pool.
                        throw ErrorCode.throwAny( ex );
                    }
                }
                else if( poolContainer.get( "connection_pool" ) != null )
                {
                    // Removed from its container, so its idle timeout cannot disconnect it while it
                    // is in use.
                    ConnectionPool pool = poolContainer.remove( "connection_pool" );
                    try
                    {
                        // check that the pooled connection is still alive
                        pool.getAttributes( "/" );
                        // The probe succeeded, so the same physical connection is handed out
                        // again. It stays out of the pool until the caller closes it.
                        return pool;
                    }
                    catch( Throwable th )
                    {
                        try
                        {
                            // A connection that fails the probe is disconnected if possible and
                            // discarded. Errors during disconnect are swallowed so the loop can
                            // try the next idle one or open a new one.
                            pool.disconnect();
                        }
                        catch( Throwable th2 )
                        {
                            // ignore
                        }
                        continue;
                    }
                }
            }
        }
    }

    /**
     * The wrapped connector that every Connector method of this class forwards to.
     */
    @Nonnull
    private Connector connector;

    /**
     * Both the key under which close() puts this object back and the object whose lock acquire and
     * close hold.
     */
    @Nonnull
    private ConnectionSettings settings;

    /**
     * Create a new pool object
     * 
     * @param connector the connection classes
     * @param settings of the connection
     */
    public ConnectionPool( @Nonnull Connector connector, @Nonnull ConnectionSettings settings )
    {
        this.connector = connector;
        this.settings = settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        // Does not close the connection. It wraps this object in a new single-entry container and
        // appends it to the idle list, all under the settings lock that acquire also holds.
        // Closing the same object twice queues it twice.
        try (ServerLock l = ThreadUtils.getLock( settings ))
        {
            MemoryStoreMap<String, ConnectionPool> map = new MemoryStoreMap<>( 300, true );
            // Runs when the idle entry expires. It takes the settings lock, then disconnects
            // quietly, ignoring any error.
            map.addTimeoutListener( ( key, pool ) -> {
                try (ServerLock l2 = ThreadUtils.getLock( settings ))
                {
                    try
                    {
                        pool.disconnect();
                    }
                    catch( Throwable th )
                    {
                        // ignore
                    }
                }
            } );
            // The key must match the "connection_pool" lookup and remove in acquire.
            map.put( "connection_pool", this );
            // Appending at the tail while acquire polls from the head gives first-in, first-out
            // reuse.
            pools.computeIfAbsent( settings, key -> {
                return new LinkedList<>();
            } ).add( map );
        }
    }

    @Override
    public void connect( String server, int port, String username, String password, boolean passive ) throws Exception
    {
        connector.connect( server, port, username, password, passive );
    }

    /**
     * Closes the physical connection right away. Unlike close(), it does not return the object to
     * the pool.
     */
    @Override
    public void disconnect()
    {
        connector.disconnect();
    }

    @Override
    public void changeDirectory( String path ) throws Exception
    {
        connector.changeDirectory( path );
    }

    @Override
    public String getWorkingDirectory() throws Exception
    {
        return connector.getWorkingDirectory();
    }

    @Override
    public List<FTPFile> listFiles() throws Exception
    {
        return connector.listFiles();
    }

    @Override
    public boolean isDirectory( String path ) throws Exception
    {
        return connector.isDirectory( path );
    }

    /**
     * Also used by acquire as a liveness probe on "/" before a pooled connection is reused.
     */
    @Override
    public FileAttributes getAttributes( String path ) throws Exception
    {
        return connector.getAttributes( path );
    }

    @Override
    public void rename( String oldPath, String newPath ) throws Exception
    {
        connector.rename( oldPath, newPath );
    }

    @Override
    public void deleteFile( String path ) throws Exception
    {
        connector.deleteFile( path );
    }

    @Override
    public void removeDirectory( String path ) throws Exception
    {
        connector.removeDirectory( path );
    }

    @Override
    public void makeDirectory( String directoryName ) throws Exception
    {
        connector.makeDirectory( directoryName );
    }

    @Override
    public void upload( InputStream source, String targetFileName ) throws Exception
    {
        connector.upload( source, targetFileName );
    }

    /**
     * Like the other methods, passes the call and any exception straight through to the wrapped
     * connector.
     */
    @Override
    public void download( String path, OutputStream target ) throws Exception
    {
        connector.download( path, target );
    }
}

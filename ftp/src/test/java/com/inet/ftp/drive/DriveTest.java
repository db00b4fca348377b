/*
 * Exercises FTP and SFTP drive mounts end to end against one FTP and one SFTP server, which are
 * started once for the class on folders under a shared temporary directory. The mount provider is
 * the one the plugin registered in an ExampleHost. Each test uses its own folder name, so tests
 * share the servers without touching each other's files. Files are written or checked directly on
 * disk and compared with what the drive entries report. The last tests call FtpMountProvider,
 * RemoteFileCache, ConnectionPool and PathPrefixConnector directly to check path mapping, cache
 * invalidation and connection reuse.
 */
package com.inet.ftp.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.api.mount.MountUtils;
import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.TestServers;
import com.inet.ftp.shared.connector.Connector;
import com.inet.ftp.shared.connector.PathPrefixConnector;
import com.inet.host.ExampleHost;
import com.inet.id.GUID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * FTP and SFTP mounts, through the mount provider that the plugin registered, against real servers on loopback.
 */
public class DriveTest {

    @TempDir
    static Path dir;

    private static FtpServer ftp;

    private static SshServer sftp;

    private static MountProvider<?> provider;

    @BeforeAll
    static void start() throws Exception {
        // For plain "ftp" the work directory is not used, because startFtp builds a keystore only
        // for ftps and ftpes.
        ftp = TestServers.startFtp( "ftp", Files.createDirectories( dir.resolve( "ftp" ) ), dir );
        // A null key means the SFTP server accepts only the user and password login.
        sftp = TestServers.startSftp( Files.createDirectories( dir.resolve( "sftp" ) ), null );
        // Index 0 works because the plugin registers a single MountProvider.
        provider = new ExampleHost( FtpServerPlugin.class.getName(), ExampleHost.LOADED_PLUGINS ).getPluginManager().get( MountProvider.class ).get( 0 );
    }

    @AfterAll
    static void stop() throws Exception {
        ftp.stop();
        // stop( true ) stops the SSH server immediately instead of waiting for open sessions.
        sftp.stop( true );
    }

    /**
     * The port key depends on the protocol: "sftp" gives "portsftp" with the SSH server's port,
     * and anything else gives "portftp" with the FTP listener's port.
     */
    private static Map<String, String> config( String protocol ) {
        boolean isSftp = protocol.equals( "sftp" );
        return Map.of( "protocol", protocol, "server", "127.0.0.1", isSftp ? "portsftp" : "portftp",
                       String.valueOf( isSftp ? sftp.getPort() : TestServers.getPort( ftp ) ), "passive", "true", "username",
                       TestServers.USER, "password", TestServers.PASSWORD );
    }

    /**
     * @return a new mount at "/ftp/" of the server's directory "protocol/name"
     */
    private static MountDescription mount( String protocol, String name ) throws Exception {
        // The folder is created on the server's disk before mounting, so the paths the test
        // resolves below it exist.
        Files.createDirectories( dir.resolve( protocol ).resolve( name ) );
        MountDescription mount = new MountDescription( "/ftp/", provider, config( protocol ) );
        MountManager.getInstance().addMount( mount );
        return mount;
    }

    private static DriveEntry resolve( MountDescription mount, String path ) {
        // Joins the path to the mount root, turns the result into a path id and wraps that in the
        // mount's id, so Drive can route the lookup to this mount.
        String id = MountUtils.getIDForPath( MountUtils.toAbsolutePath( mount.getRoot().getPath(), path ) );
        return Drive.getInstance().resolve( DriveIDUtils.getMountRootID( mount.getID(), id ) );
    }

    private static String read( DriveEntry entry ) throws Exception {
        // Only files offer Content; readsContentAndThumbnail shows a folder returns null here.
        // try-with-resources closes the remote stream.
        try( InputStream in = entry.getFeature( Content.class ).getInputStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /**
     * getContent builds a new stream on each call, so the upload can read the data more than once.
     */
    private static DataEntry data( String name, String content ) {
        return new DataEntry() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public InputStream getContent() {
                return new ByteArrayInputStream( content.getBytes( StandardCharsets.UTF_8 ) );
            }
        };
    }

    @ParameterizedTest
    @ValueSource( strings = { "ftp", "sftp" } )
    public void browsesFoldersWithMetaData( String protocol ) throws Exception {
        MountDescription mount = mount( protocol, "browse" );
        // The file is written straight into the server's folder after mounting; "12345" is the 5
        // bytes that the SIZE check expects.
        Files.writeString( Files.createDirectories( dir.resolve( protocol ).resolve( "browse/docs" ) ).resolve( "a.txt" ), "12345" );
        DriveEntry browse = resolve( mount, "/browse" );
        List<DriveEntry> children = browse.getFeature( Folder.class ).getChildren();
        assertEquals( 1, children.size() );
        DriveEntry docs = children.get( 0 );
        assertEquals( "docs", docs.getName() );
        // Folder paths end with "/" and are relative to the mount, without the "/ftp" root.
        assertEquals( "/browse/docs/", docs.getPath() );
        assertEquals( browse.getID(), docs.getParent().getID() );
        MetaData file = docs.getFeature( Folder.class ).getChildren().get( 0 ).getFeature( MetaData.class );
        assertEquals( "a.txt", file.getMetaData( MetaData.NAME ) );
        assertEquals( "/browse/docs/a.txt", file.getMetaData( MetaData.PATH ) );
        // Unlike PATH, the ID carries the mount root "/ftp/".
        assertEquals( "/ftp/browse/docs/a.txt", MountUtils.getPathFromID( file.getMetaData( MetaData.ID ) ) );
        assertEquals( docs.getID(), file.getMetaData( MetaData.PARENT_ID ) );
        assertEquals( 5L, file.getMetaData( MetaData.SIZE ) );
        assertEquals( "txt", file.getMetaData( MetaData.FILETYPE ) );
        // The modification time only has to be within two minutes of now, which allows for clock
        // and timestamp rounding on the server.
        assertTrue( Math.abs( file.getMetaData( MetaData.MODIFIED ) - System.currentTimeMillis() ) < 120_000 );
        // A missing path still resolves to an entry, but one that reports exists() as false.
        assertFalse( resolve( mount, "/browse/none" ).exists() );
    }

    @ParameterizedTest
    @ValueSource( strings = { "ftp", "sftp" } )
    public void readsContentAndThumbnail( String protocol ) throws Exception {
        MountDescription mount = mount( protocol, "read" );
        // The ".png" name is what matters here; the content is not a real image.
        Files.writeString( dir.resolve( protocol ).resolve( "read/pic.png" ), "not really a png" );
        Files.writeString( dir.resolve( protocol ).resolve( "read/empty.png" ), "" );
        DriveEntry picture = resolve( mount, "/read/pic.png" );
        assertEquals( "not really a png", read( picture ) );
        // The SMALL thumbnail comes back as the file's own bytes.
        try( InputStream in = picture.getFeature( Thumbnail.class ).getThumbnail( Thumbnail.Size.SMALL ) ) {
            assertEquals( "not really a png", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // An empty file gets no Thumbnail feature, and a folder gets no Content feature.
        assertNull( resolve( mount, "/read/empty.png" ).getFeature( Thumbnail.class ) );
        assertNull( resolve( mount, "/read" ).getFeature( Content.class ) );
    }

    @ParameterizedTest
    @ValueSource( strings = { "ftp", "sftp" } )
    public void writesRenamesAndDeletes( String protocol ) throws Exception {
        MountDescription mount = mount( protocol, "write" );
        Path remote = dir.resolve( protocol ).resolve( "write" );
        Folder write = resolve( mount, "/write" ).getFeature( Folder.class );
        // createChild with a name makes a folder; createChild with a DataEntry uploads a file.
        DriveEntry sub = write.createChild( "sub" );
        DriveEntry file = sub.getFeature( Folder.class ).createChild( data( "f.txt", "first" ) );
        assertEquals( "first", Files.readString( remote.resolve( "sub/f.txt" ) ) );
        // The new content is checked only after the stream is closed.
        try( OutputStream out = file.getFeature( Content.class ).getOutputStream() ) {
            out.write( "second".getBytes( StandardCharsets.UTF_8 ) );
        }
        assertEquals( "second", read( resolve( mount, "/write/sub/f.txt" ) ) );
        // g.txt exists so that renaming f.txt to it can fail with alreadyExists.
        sub.getFeature( Folder.class ).createChild( data( "g.txt", "other" ) );

        MetaData meta = file.getFeature( MetaData.class );
        // ".." is rejected as invalidName, while renaming onto a sibling or creating an existing
        // folder gives alreadyExists.
        assertEquals( CONFLICT.invalidName, assertThrows( DriveOperationConflictException.class,
                                                          () -> meta.setMetaData( MetaData.NAME, ".." ) ).getConflict().getConflict() );
        assertEquals( CONFLICT.alreadyExists, assertThrows( DriveOperationConflictException.class,
                                                            () -> meta.setMetaData( MetaData.NAME, "g.txt" ) ).getConflict().getConflict() );
        assertEquals( CONFLICT.alreadyExists,
                      assertThrows( DriveOperationConflictException.class, () -> write.createChild( "sub" ) ).getConflict().getConflict() );
        // The observer is added after the failed renames, so only events from the successful
        // rename are counted, and at least two are expected.
        List<Object> events = new ArrayList<>();
        Drive.getInstance().addObserver( ( type, data ) -> events.add( type ) );
        meta.setMetaData( MetaData.NAME, "h.txt" );
        assertEquals( "second", Files.readString( remote.resolve( "sub/h.txt" ) ) );
        assertTrue( events.size() >= 2 );

        // A nested folder with a file shows that deleting sub removes a folder that is not empty.
        sub.getFeature( Folder.class ).createChild( "deeper" ).getFeature( Folder.class ).createChild( data( "d.txt", "deep" ) );
        resolve( mount, "/write/sub/g.txt" ).delete( null );
        assertFalse( Files.exists( remote.resolve( "sub/g.txt" ) ) );
        resolve( mount, "/write/sub" ).delete( null );
        assertFalse( Files.exists( remote.resolve( "sub" ) ) );
        assertFalse( write.hasChildren() );
    }

    @Test
    public void synchronizeAndClearCacheReadTheServerAgain() throws Exception {
        MountDescription mount = mount( "ftp", "fresh" );
        DriveEntry fresh = resolve( mount, "/fresh" );
        // The first listing is cached, so a file written straight to disk afterwards is not seen
        // until synchronize.
        assertFalse( fresh.getFeature( Folder.class ).hasChildren() );
        Files.writeString( dir.resolve( "ftp/fresh/new.txt" ), "new" );
        assertFalse( fresh.getFeature( Folder.class ).hasChildren() );
        Synchronization sync = fresh.getFeature( Synchronization.class );
        assertTrue( sync.lastSynchronization() > 0 );
        sync.synchronize();
        // After synchronize, lastSynchronization reports -1 and the next listing reads the server
        // again.
        assertEquals( -1, sync.lastSynchronization() );
        assertTrue( fresh.getFeature( Folder.class ).hasChildren() );
        Files.delete( dir.resolve( "ftp/fresh/new.txt" ) );
        // clearCache on the provider drops the cached listing, so a fresh resolve sees that the
        // file was deleted.
        provider.clearCache( mount );
        assertFalse( resolve( mount, "/fresh" ).getFeature( Folder.class ).hasChildren() );
    }

    @Test
    public void mountEntryMapsPathsAndIdsBelowTheMount() throws Exception {
        // The mount is not added to MountManager; mountEntry is called directly with a base path,
        // "" or "/ftp/docs", and a path id.
        MountDescription mount = new MountDescription( "/ftp/", provider, config( "ftp" ) );
        FtpMountProvider ftpProvider = (FtpMountProvider)provider;
        FtpDriveEntry root = ftpProvider.mountEntry( null, mount, "", MountUtils.getIDForPath( "/ftp/" ) );
        assertEquals( "/ftp/", MountUtils.getPathFromID( root.getID() ) );
        FtpDriveEntry sub = ftpProvider.mountEntry( null, mount, "", MountUtils.getIDForPath( "/ftp/docs/a" ) );
        assertEquals( "/ftp/docs/a", MountUtils.getPathFromID( sub.getID() ) );
        assertEquals( "a", sub.getName() );
        FtpDriveEntry below = ftpProvider.mountEntry( null, mount, "/ftp/docs", MountUtils.getIDForPath( "/ftp/docs/a" ) );
        assertEquals( "/ftp/docs/a", MountUtils.getPathFromID( below.getID() ) );
        // "/ftp/docsx/a" starts with "/ftp/docs" but lies outside it, so the base must match on a
        // path boundary and gives null.
        assertNull( ftpProvider.mountEntry( null, mount, "/ftp/docs", MountUtils.getIDForPath( "/ftp/docsx/a" ) ) );
        FtpDriveEntry base = ftpProvider.mountEntry( null, mount, "/ftp/docs", MountUtils.getIDForPath( "/ftp/docs" ) );
        // The base itself comes back in folder form, with a trailing "/".
        assertEquals( "/ftp/docs/", MountUtils.getPathFromID( base.getID() ) );
    }

    @Test
    public void invalidateTreeKeepsSiblingsWithTheSamePrefix() throws Exception {
        // getEntry fills the cache for each path; getCachedEntry then shows what invalidation left
        // in place.
        RemoteFileCache cache = new RemoteFileCache( GUID.generateNew(), new FtpOperations( "/", config( "ftp" ) ) );
        for( String path : List.of( "/a", "/a/x", "/ab", "/b" ) ) {
            cache.getEntry( path );
        }
        // "/b/" removes the entry cached as "/b", so a trailing slash does not matter.
        cache.invalidate( "/b/" );
        assertNull( cache.getCachedEntry( "/b" ) );
        // invalidateTree removes "/a" and "/a/x" but keeps "/ab", which only shares the text
        // prefix.
        cache.invalidateTree( "/a" );
        assertNull( cache.getCachedEntry( "/a" ) );
        assertNull( cache.getCachedEntry( "/a/x" ) );
        assertNotNull( cache.getCachedEntry( "/ab" ) );
    }

    @Test
    public void pathPrefixConnectorMapsPathsBelowTheLoginDirectory() throws Exception {
        List<String> calls = new ArrayList<>();
        // The proxy records each call as the method name plus its first argument, and answers
        // getWorkingDirectory with "/home/user/" as the login folder.
        Connector server = (Connector)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { Connector.class }, ( proxy, method, args ) -> {
            calls.add( method.getName() + ( args == null ? "" : " " + args[0] ) );
            return method.getName().equals( "getWorkingDirectory" ) ? "/home/user/" : null;
        } );
        Connector connector = new PathPrefixConnector( server );
        // connect is followed by getWorkingDirectory, whose answer becomes the prefix; "/" maps to
        // "/home/user" without a trailing slash.
        connector.connect( "host", 21, "user", "pw", true );
        connector.changeDirectory( "/" );
        connector.changeDirectory( "/docs" );
        connector.changeDirectory( "relative" );
        // Only the first rename argument is recorded, so "/a" becomes "/home/user/a" and the
        // target is not checked.
        connector.rename( "/a", "/home/user/b" );
        // Absolute paths always get the prefix, even when they already start with text like the
        // login folder: "/home/username" becomes "/home/user/home/username".
        connector.changeDirectory( "/home/username" );
        assertEquals( List.of( "connect host", "getWorkingDirectory", "changeDirectory /home/user", "changeDirectory /home/user/docs",
                               "changeDirectory relative", "rename /home/user/a", "changeDirectory /home/user/home/username" ), calls );
        // The server's working directory "/home/user/" is reported back relative to the prefix, as
        // "/".
        assertEquals( "/", connector.getWorkingDirectory() );
    }

    @Test
    public void poolReusesLiveConnectionsAndReplacesDeadOnes() throws Exception {
        ConnectionSettings settings = new ConnectionSettings( config( "ftp" ) );
        // close hands the connection back, and acquire with equal settings returns the same
        // instance.
        ConnectionPool first = ConnectionPool.acquire( settings );
        first.close();
        ConnectionPool second = ConnectionPool.acquire( settings );
        assertSame( first, second );
        // After disconnect, closing it does not keep a dead connection for reuse; the next acquire
        // gives a new instance, which can still reach the server.
        second.disconnect();
        second.close();
        ConnectionPool third = ConnectionPool.acquire( settings );
        assertNotSame( second, third );
        assertTrue( third.getAttributes( "/" ).isDirectory() );
        third.close();
    }
}

/*
 * Runs the plugin's FTP upload action and FTP download job, as created by the first
 * ResultActionFactory and JobFactory of an ExampleHost plugin manager, against loopback FTP, FTPS
 * and FTPES servers and an SFTP server that accepts a generated key. start must run first: it
 * fills FTP_SERVERS, key, sftp and spm, which the helpers connect, action and download read, and
 * stop shuts every server down after the last test. Each server's root lies under dir/<protocol>,
 * so tests check uploads by reading local disk and prepare downloads by writing there. The files
 * helper supplies the local files to upload.
 */
package com.inet.ftp.taskplanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.TestServers;
import com.inet.ftp.shared.FtpResultHandler;
import com.inet.ftp.shared.connector.Connector;
import com.inet.ftp.shared.connector.FtpConnector;
import com.inet.ftp.shared.connector.PathPrefixConnector;
import com.inet.host.ExampleHost;
import com.inet.lib.util.Encryption;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The FTP upload action and the FTP download job, run through the factories that the plugin registered, against
 * real servers on loopback.
 */
public class TaskPlannerJobsTest {

    /**
     * Shared by all tests of the class, so the server roots and the local files written by files
     * stay in place from one test to the next.
     */
    @TempDir
    static Path dir;

    /**
     * One server each for ftp, ftps and ftpes, keyed by the same text that goes into the protocol
     * property.
     */
    private static final Map<String, FtpServer> FTP_SERVERS = new HashMap<>();

    private static SshServer sftp;

    /**
     * The key pair the SFTP server accepts; the private key upload test encodes this key protected
     * with a passphrase.
     */
    private static KeyPair key;

    private static ServerPluginManager spm;

    @BeforeAll
    static void start() throws Exception {
        // Each server gets dir/<protocol> as the root that uploads land in, plus a second
        // directory named <protocol>-work.
        for( String protocol : List.of( "ftp", "ftps", "ftpes" ) ) {
            FTP_SERVERS.put( protocol, TestServers.startFtp( protocol, Files.createDirectories( dir.resolve( protocol ) ),
                                                             Files.createDirectories( dir.resolve( protocol + "-work" ) ) ) );
        }
        key = TestServers.newKey();
        sftp = TestServers.startSftp( Files.createDirectories( dir.resolve( "sftp" ) ), key );
        // The plugin manager of a host that has FtpServerPlugin loaded; the action and download
        // helpers take their factories from it.
        spm = new ExampleHost( FtpServerPlugin.class.getName(), ExampleHost.LOADED_PLUGINS ).getPluginManager();
    }

    @AfterAll
    static void stop() throws Exception {
        FTP_SERVERS.values().forEach( FtpServer::stop );
        // Passing true stops the SSH server immediately instead of waiting for open sessions to
        // end.
        sftp.stop( true );
    }

    /**
     * @return the connection settings of the server for the protocol, with the password stored encoded
     */
    private static <D extends AbstractDefinition<D>> D connect( D definition, String protocol ) {
        // Fills the settings of either kind of definition with the loopback server for the
        // protocol, passive mode and the test user; the password goes in encoded because the
        // definitions store it that way.
        definition.setProperty( "protocol", protocol );
        definition.setProperty( "server", "127.0.0.1" );
        int port = protocol.equals( "sftp" ) ? sftp.getPort() : TestServers.getPort( FTP_SERVERS.get( protocol ) );
        // ftps reads its port from portftps and sftp from portsftp, while ftp and ftpes both use
        // portftp, matching the keys FtpDefinition reads.
        definition.setProperty( protocol.equals( "ftps" ) ? "portftps" : protocol.equals( "sftp" ) ? "portsftp" : "portftp", String.valueOf( port ) );
        definition.setProperty( "passive", "true" );
        definition.setProperty( "username", TestServers.USER );
        definition.setProperty( "password", Encryption.encodePassword( TestServers.PASSWORD ) );
        return definition;
    }

    private static ResultAction action( ResultActionDefinition definition ) throws Exception {
        // Takes the manager's first ResultActionFactory as the FTP action's factory and passes
        // null as the second argument.
        return spm.get( ResultActionFactory.class ).get( 0 ).createInstance( definition, null );
    }

    private static ResultContainer files( String... names ) throws Exception {
        List<Result> results = new ArrayList<>();
        for( String name : names ) {
            // Each file is written, or overwritten, under dir/local with the text "content of
            // <name>", and all of them go into a single container, so one handle call uploads them
            // all.
            Path file = Files.writeString( Files.createDirectories( dir.resolve( "local" ) ).resolve( name ), "content of " + name );
            results.add( new LocalFileResult( file.toFile(), false ) );
        }
        return new ResultContainer( results );
    }

    @ParameterizedTest
    @ValueSource( strings = { "ftp", "ftps", "ftpes", "sftp" } )
    public void uploadsFilesIntoMadeDirectories( String protocol ) throws Exception {
        ResultActionDefinition definition = connect( new ResultActionDefinition( "result.ftp" ), protocol );
        // A relative path, so the files must end up under out/<protocol> below the server root,
        // with both directories created.
        definition.setProperty( "path", "out/" + protocol );
        // [filename] stands for the name without its extension, which is kept, so a.txt is stored
        // as a-up.txt.
        definition.setProperty( "filenameformat", "[filename]-up" );
        ResultAction action = action( definition );
        List<Integer> progress = new ArrayList<>();
        action.setProgressListener( progress::add );
        action.handle( List.of( files( "a.txt", "b.txt" ) ) );
        Path out = dir.resolve( protocol ).resolve( "out" ).resolve( protocol );
        assertEquals( "content of a.txt", Files.readString( out.resolve( "a-up.txt" ) ) );
        assertEquals( "content of b.txt", Files.readString( out.resolve( "b-up.txt" ) ) );
        // The exact sequence the progress listener must receive for two files; any change in when
        // or how often progress is reported breaks this check.
        assertEquals( List.of( 0, 50, 100, 100, 100 ), progress );
    }

    @Test
    public void uploadsOverSftpWithPrivateKeyAndAnonymouslyOverFtp() throws Exception {
        ResultActionDefinition definition = connect( new ResultActionDefinition( "result.ftp" ), "sftp" );
        definition.setProperty( "logintype_secure", "USER_KEYFILE" );
        // The private key is stored encoded like a password, and the password field then holds the
        // key's passphrase rather than the user's password.
        definition.setProperty( "privatekey", Encryption.encodePassword( TestServers.privateKey( key, "keypass" ) ) );
        definition.setProperty( "password", Encryption.encodePassword( "keypass" ) );
        // An absolute path, which resolves from the server root to dir/sftp/keyed.
        definition.setProperty( "path", "/keyed" );
        definition.setProperty( "filenameformat", "[filename]" );
        action( definition ).handle( List.of( files( "k.txt" ) ) );
        assertTrue( Files.exists( dir.resolve( "sftp/keyed/k.txt" ) ) );

        definition = connect( new ResultActionDefinition( "result.ftp" ), "ftp" );
        definition.setProperty( "logintype", "ANONYMOUS" );
        // This is not the user's password, so the upload succeeding shows that an ANONYMOUS login
        // never sends it.
        definition.setProperty( "password", "wrong, but not used" );
        definition.setProperty( "filenameformat", "[filename]" );
        // No path is set, so the file must land directly in the server root.
        action( definition ).handle( List.of( files( "anon.txt" ) ) );
        assertTrue( Files.exists( dir.resolve( "ftp/anon.txt" ) ) );
    }

    @Test
    public void builderMakesADefinitionThatRuns() throws Exception {
        // The builder accepts the protocol in upper case and takes the password in plain text,
        // unlike connect; the definition it creates must upload just as a handwritten one does.
        ResultActionDefinition definition = FtpResultActionBuilder.createFTPConnection().setServerURL( "127.0.0.1" )
                                                                  .setServerPort( sftp.getPort() ).setServerProtocol( "SFTP" )
                                                                  .setUserLogin( TestServers.USER, TestServers.PASSWORD )
                                                                  .setServerPath( "built" ).setFileNameFormat( "[filename]" ).create();
        action( definition ).handle( List.of( files( "built.txt" ) ) );
        assertTrue( Files.exists( dir.resolve( "sftp/built/built.txt" ) ) );
        // An unknown protocol name and null both fall back to ftp.
        assertEquals( "ftp", FtpResultActionBuilder.createFTPConnection().setServerProtocol( "gopher" ).create().getProperty( "protocol" ) );
        assertEquals( "ftp", FtpResultActionBuilder.createFTPConnection().setServerProtocol( null ).create().getProperty( "protocol" ) );
    }

    private static List<String> download( String protocol, String source, String destination ) throws Exception {
        // Downloads the remote source into a local path under dir using the first JobFactory's
        // job, then checks that each file contains "remote <name>", as the tests wrote it. It
        // returns the names sorted, so the order of the results does not matter.
        JobDefinition definition = connect( new JobDefinition( "job.ftpdownload" ), protocol );
        definition.setProperty( "source.path", source );
        definition.setProperty( "path", dir.resolve( destination ).toString() );
        List<String> names = new ArrayList<>();
        for( Result result : spm.get( JobFactory.class ).get( 0 ).createInstance( definition, null ).execute().getResults( ResultFlavor.FILE ) ) {
            File file = ( (LocalFileResult)result ).getFile();
            assertEquals( "remote " + file.getName(), Files.readString( file.toPath() ) );
            names.add( file.getName() );
        }
        names.sort( null );
        return names;
    }

    @ParameterizedTest
    @ValueSource( strings = { "ftp", "sftp" } )
    public void downloadsAFileOrTheFilesOfADirectory( String protocol ) throws Exception {
        // Creates data/sub and keeps data, so the remote directory holds a subfolder beside its
        // two files.
        Path data = Files.createDirectories( dir.resolve( protocol ).resolve( "data/sub" ) ).getParent();
        Files.writeString( data.resolve( "a.txt" ), "remote a.txt" );
        Files.writeString( data.resolve( "b.txt" ), "remote b.txt" );
        // Only a.txt and b.txt come back, so the sub folder is neither returned nor walked into.
        assertEquals( List.of( "a.txt", "b.txt" ), download( protocol, "data", protocol + "-dir" ) );
        // A single file named by an absolute path keeps its remote name in the download.
        assertEquals( List.of( "b.txt" ), download( protocol, "/data/b.txt", protocol + "-file/new" ) );
        // The relative source a.txt names no file at the server root, and the job must fail with a
        // TaskExecutionException whose cause is an IllegalArgumentException.
        TaskExecutionException e = assertThrows( TaskExecutionException.class, () -> download( protocol, "a.txt", protocol + "-noparent" ) );
        assertInstanceOf( IllegalArgumentException.class, e.getCause() );
    }

    @Test
    public void downloadJobIsOfferedOnlyWithConfigurationPermission() {
        JobFactory<?> factory = spm.get( JobFactory.class ).get( 0 );
        try {
            // With no permissions the job must not be offered; finally restores CONFIGURATION,
            // which the later checks and tests need.
            SystemPermissionChecker.setCurrentUserPermissions( Set.of() );
            assertFalse( factory.isAvailable() );
        } finally {
            SystemPermissionChecker.setCurrentUserPermissions( Set.of( Permission.CONFIGURATION ) );
        }
        assertTrue( factory.isAvailable() );
    }

    /**
     * Waits up to five seconds for the server to see all connections closed.
     */
    private static void assertNoConnection( FtpServer server ) throws InterruptedException {
        // The cast assumes the server is a DefaultFtpServer, the type that exposes its context and
        // statistics; the loop polls every 100 ms, 50 times at most.
        FtpStatistics statistics = ( (DefaultFtpServer)server ).getServerContext().getFtpStatistics();
        for( int i = 0; i < 50 && statistics.getCurrentConnectionNumber() > 0; i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( 0, statistics.getCurrentConnectionNumber() );
    }

    @Test
    public void stopRequestOrFailureEndsTheUploadAndClosesTheConnection() throws Exception {
        // A server of its own, so the connection count checked below includes no other test's
        // connections.
        FtpServer server = TestServers.startFtp( "ftp", Files.createDirectories( dir.resolve( "own" ) ), dir );
        try {
            ResultActionDefinition definition = connect( new ResultActionDefinition( "result.ftp" ), "ftp" );
            definition.setProperty( "portftp", String.valueOf( TestServers.getPort( server ) ) );
            definition.setProperty( "path", "stopped" );
            definition.setProperty( "filenameformat", "[filename]" );
            ResultAction action = action( definition );
            action.setProgressListener( progress -> {
                // Progress reaches 50 once the first of the two files is done, so the stop request
                // arrives between the uploads.
                if( progress == 50 ) {
                    action.stopRequested();
                }
            } );
            action.handle( List.of( files( "first.txt", "second.txt" ) ) );
            assertTrue( Files.exists( dir.resolve( "own/stopped/first.txt" ) ) );
            assertFalse( Files.exists( dir.resolve( "own/stopped/second.txt" ) ) );
            // Even after a stop, the action must have closed its connection.
            assertNoConnection( server );

            // A plain file named blocked makes blocked/sub impossible to create, so the upload
            // must fail, and the connection must still be closed afterwards.
            Files.writeString( dir.resolve( "own/blocked" ), "a file, not a directory" );
            definition.setProperty( "path", "blocked/sub" );
            assertThrows( TaskExecutionException.class, () -> action( definition ).handle( List.of( files( "third.txt" ) ) ) );
            assertNoConnection( server );
        } finally {
            server.stop();
        }
    }

    @Test
    public void ensureDirectoriesMakesNestedAndAbsolutePaths() throws Exception {
        // Wraps a commons-net FTPClient in an FtpConnector and that in a PathPrefixConnector, then
        // connects to the plain FTP server as the test user.
        Connector connector = new PathPrefixConnector( new FtpConnector( new FTPClient(), FtpServerPlugin.TASKPLANNER_LOGGER ) );
        connector.connect( "127.0.0.1", TestServers.getPort( FTP_SERVERS.get( "ftp" ) ), TestServers.USER, TestServers.PASSWORD, true );
        try {
            // The file name is split on both backslash and slash into x, y and f.txt; base/x/y is
            // made below the root and entered, while f.txt, as the last element, is not made as a
            // directory.
            assertArrayEquals( new String[] { "x", "y", "f.txt" }, FtpResultHandler.ensureDirectories( connector, "x\\y/f.txt", "base/" ) );
            assertEquals( "/base/x/y", connector.getWorkingDirectory() );
            // An absolute base starts from the server root, not from the current /base/x/y, and
            // the directories must really exist on disk.
            FtpResultHandler.ensureDirectories( connector, "g.txt", "/abs/z" );
            assertEquals( "/abs/z", connector.getWorkingDirectory() );
            assertTrue( Files.isDirectory( dir.resolve( "ftp/abs/z" ) ) );
        } finally {
            // Disconnects even when an assertion fails, so the shared FTP server is not left with
            // an open connection.
            connector.disconnect();
        }
    }
}

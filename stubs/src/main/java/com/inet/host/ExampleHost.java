// Stand-in for the plugin host: a short example host that loads a plugin, as the server does, and
// prints what it registered.
package com.inet.host;

import com.google.gson.Gson;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.api.mount.MountUtils;
import com.inet.file.CombinedFileDescription;
import com.inet.lib.util.Encryption;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.theme.server.ThemeResource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Usage: ExampleHost PLUGINCLASS [COMMAND ARGS]. Without a command it prints what the plugin registered. Commands:
 * <ul>
 * <li>upload ACTION.properties FILE... - runs the result action "result.ftp" with the files as one job's results</li>
 * <li>download JOB.properties - runs the job "job.ftpdownload"</li>
 * <li>drive MOUNT.properties COMMAND ARGS - mounts the registered provider at "/ftp/" and runs one drive command:
 * ls PATH, get PATH [LOCALFILE], put LOCALFILE PATH, mkdir PATH, rename PATH NEWNAME, rm PATH, thumb PATH or sync PATH</li>
 * <li>serve PORT - serves, on 127.0.0.1, the form of a new mount with the registered mount provider's directive, the
 * combined files and the service methods, as the web GUI does</li>
 * </ul>
 */
public class ExampleHost {

    /**
     * The host's plugins that the example host has loaded.
     */
    public static final List<String> LOADED_PLUGINS = List.of( "taskplanner", "drive", "remotegui", "theme" );

    private final ServerPluginManager spm;

    private final HelpProviderContainer help = new HelpProviderContainer();

    /**
     * Loads the plugin as the host does: init, registerExtension and registerHelp.
     * @param pluginClass the name of the plugin's class
     * @param loadedPlugins the host's plugins that are loaded
     * @throws ReflectiveOperationException if the plugin cannot be made
     */
    public ExampleHost( String pluginClass, Collection<String> loadedPlugins ) throws ReflectiveOperationException {
        // the example host's user may configure the server
        SystemPermissionChecker.setCurrentUserPermissions( Set.of( Permission.CONFIGURATION ) );
        // The plugin is created through its public no-argument constructor with the context class
        // loader, and every call from here on runs with the fixed permission set above, whoever
        // starts the program, instead of a signed-in user's permissions.
        ServerPlugin plugin = (ServerPlugin)Class.forName( pluginClass, true, Thread.currentThread().getContextClassLoader() ).getDeclaredConstructor().newInstance();
        // The plugin ids come from the caller, and main passes the fixed LOADED_PLUGINS list, so
        // runIfPluginLoaded runs a block for exactly those four ids, whatever plugins exist
        // elsewhere.
        spm = new ServerPluginManager( loadedPlugins );
        // This host makes only these three lifecycle calls, in this order, and never calls restart
        // or reset.
        plugin.init( spm );
        plugin.registerExtension( spm );
        plugin.registerHelp( help );
    }

    public ServerPluginManager getPluginManager() {
        return spm;
    }

    public static void main( String[] args ) throws Exception {
        ExampleHost host = new ExampleHost( args[0], LOADED_PLUGINS );
        List<String> command = Arrays.asList( args ).subList( 1, args.length );
        if( command.isEmpty() ) {
            host.printRegistrations();
            return;
        } else if( command.get( 0 ).equals( "upload" ) ) {
            host.upload( command.get( 1 ), command.subList( 2, command.size() ) );
        } else if( command.get( 0 ).equals( "download" ) ) {
            host.download( command.get( 1 ) );
        } else if( command.get( 0 ).equals( "serve" ) ) {
            host.serve( Integer.parseInt( command.get( 1 ) ) );
            return;
        } else if( command.get( 0 ).equals( "drive" ) ) {
            host.drive( command.get( 1 ), command.get( 2 ), command.subList( 3, command.size() ) );
        } else {
            System.err.println( "Unknown command " + command.get( 0 ) );
            System.exit( 2 );
        }
        // pooled connections stay open until their timeout
        System.exit( 0 );
    }

    /**
     * Mounts the registered mount provider at "/ftp/" with the file's settings, and runs one command through the
     * drive API as the drive does.
     */
    private void drive( String propertiesFile, String command, List<String> args ) throws Exception {
        MountDescription mount = new MountDescription( "/ftp/", spm.get( MountProvider.class ).get( 0 ), readProperties( propertiesFile ) );
        MountManager.getInstance().addMount( mount );
        Drive.getInstance().addObserver( ( type, data ) -> {
            System.out.println( "Drive event " + type + ": " + ( data instanceof DriveEntry ? ( (DriveEntry)data ).getPath() : data ) );
        } );
        String path = args.get( 0 );
        DriveEntry entry = resolve( mount, path );
        if( !command.equals( "put" ) && !command.equals( "mkdir" ) && !entry.exists() ) {
            System.out.println( "No entry " + path );
            return;
        }
        try {
            switch( command ) {
                case "ls":
                    for( DriveEntry child : entry.getFeature( Folder.class ).getChildren() ) {
                        MetaData meta = child.getFeature( MetaData.class );
                        System.out.println( meta.getMetaData( MetaData.NAME ) + "\tpath " + meta.getMetaData( MetaData.PATH ) + "\tsize "
                            + meta.getMetaData( MetaData.SIZE ) + "\tmodified " + new Date( meta.getMetaData( MetaData.MODIFIED ) ) + "\ttype "
                            + meta.getMetaData( MetaData.FILETYPE ) + "\tid " + meta.getMetaData( MetaData.ID ) + "\tparent "
                            + meta.getMetaData( MetaData.PARENT_ID ) );
                    }
                    break;
                case "get":
                    try( InputStream in = entry.getFeature( Content.class ).getInputStream();
                                    OutputStream out = args.size() > 1 ? new FileOutputStream( args.get( 1 ) ) : System.out ) {
                        in.transferTo( out );
                    }
                    break;
                case "put":
                    DriveEntry target = resolve( mount, args.get( 1 ) );
                    try( InputStream in = new FileInputStream( path ) ) {
                        if( target.exists() ) {
                            try( OutputStream out = target.getFeature( Content.class ).getOutputStream() ) {
                                in.transferTo( out );
                            }
                        } else {
                            String name = args.get( 1 ).substring( args.get( 1 ).lastIndexOf( '/' ) + 1 );
                            parent( mount, args.get( 1 ) ).getFeature( Folder.class ).createChild( new DataEntry() {

                                @Override
                                public String getName() {
                                    return name;
                                }

                                @Override
                                public InputStream getContent() {
                                    return in;
                                }
                            } );
                        }
                    }
                    System.out.println( "Stored " + args.get( 1 ) );
                    break;
                case "mkdir":
                    parent( mount, path ).getFeature( Folder.class ).createChild( path.substring( path.lastIndexOf( '/' ) + 1 ) );
                    System.out.println( "Made " + path );
                    break;
                case "rename":
                    entry.getFeature( MetaData.class ).setMetaData( MetaData.NAME, args.get( 1 ) );
                    break;
                case "rm":
                    entry.delete( null );
                    System.out.println( "Deleted " + path );
                    break;
                case "thumb":
                    Thumbnail thumbnail = entry.getFeature( Thumbnail.class );
                    if( thumbnail == null ) {
                        System.out.println( "No thumbnail" );
                    } else {
                        try( InputStream in = thumbnail.getThumbnail( Thumbnail.Size.SMALL ) ) {
                            System.out.println( "Thumbnail of " + in.readAllBytes().length + " bytes, from "
                                + new Date( thumbnail.getThumbnailTimestamp( Thumbnail.Size.SMALL ) ) );
                        }
                    }
                    break;
                case "sync":
                    Synchronization sync = entry.getFeature( Synchronization.class );
                    System.out.println( "Synchronized at " + sync.lastSynchronization() );
                    sync.synchronize();
                    System.out.println( "Dropped from the cache: " + ( sync.lastSynchronization() == -1 ) );
                    break;
                default:
                    System.err.println( "Unknown drive command " + command );
                    System.exit( 2 );
            }
        } catch( DriveOperationConflictException e ) {
            System.out.println( "Conflict: " + e.getMessage() );
        }
    }

    /**
     * Serves the web GUI's part that the plugin fills: GET / (a new mount's configuration form), the combined files,
     * angular.js, and POST /service/METHOD, which hands the JSON body to the service method and answers its result.
     */
    private void serve( int port ) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        for( CombinedFileDescription file : spm.get( CombinedFileDescription.class ) ) {
            files.put( "/" + file.getName(), file.getFile().getContent().getBytes( StandardCharsets.UTF_8 ) );
            types.put( "/" + file.getName(), file.getFile().getContentType() );
        }
        try( InputStream in = getClass().getResourceAsStream( "/META-INF/resources/webjars/angularjs/1.8.3/angular.min.js" ) ) {
            files.put( "/angular.js", in.readAllBytes() );
        }
        String directive = spm.get( MountProvider.class ).get( 0 ).getConfigurationUIDirective();
        files.put( "/", ( "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>New mount</title>"
            + "<link rel=\"stylesheet\" href=\"defaulttheme.css\"><script src=\"angular.js\"></script>"
            + "<script>angular.module( 'drive', [] ).controller( 'mount', function( $scope ) { $scope.config = {}; } );</script>"
            + "<script src=\"drive.js\"></script></head><body ng-app=\"drive\" ng-controller=\"mount\"><h1>New mount</h1>"
            + "<" + directive + " config=\"config\"></" + directive + "></body></html>" ).getBytes( StandardCharsets.UTF_8 ) );
        types.put( "/", "text/html; charset=utf-8" );
        Gson gson = new Gson();
        // The server listens on the loopback address only, and a port of 0 lets the system pick a
        // free port, which the start message prints.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get( path );
            String type = types.getOrDefault( path, "application/javascript" );
            if( path.startsWith( "/service/" ) && exchange.getRequestMethod().equals( "POST" ) ) {
                String name = path.substring( "/service/".length() );
                ServiceMethod<?, ?> method = spm.get( ServiceMethod.class ).stream().filter( m -> m.getMethodName().equals( name ) ).findFirst().orElse( null );
                if( method != null ) {
                    // The request type is read from the method's direct generic superclass, so
                    // this cast works only when the method's class extends ServiceMethod with
                    // concrete type arguments.
                    Type requestType = ( (ParameterizedType)method.getClass().getGenericSuperclass() ).getActualTypeArguments()[0];
                    Object request = gson.fromJson( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ), requestType );
                    // The method gets null for both the servlet request and the response, so a
                    // method that reads either of them fails here, unlike under a servlet
                    // container, which hands both over.
                    body = gson.toJson( method.invoke( null, null, request ) ).getBytes( StandardCharsets.UTF_8 );
                    type = "application/json";
                }
            }
            exchange.getResponseHeaders().set( "Content-Type", type );
            // A length of -1 tells HttpServer that no body follows, which a 404 needs because no
            // file or service method matched the path.
            exchange.sendResponseHeaders( body == null ? 404 : 200, body == null ? -1 : body.length );
            if( body != null ) {
                exchange.getResponseBody().write( body );
            }
            exchange.close();
        } );
        server.start();
        System.out.println( "Serving the form of a new mount at http://127.0.0.1:" + server.getAddress().getPort() + "/" );
    }

    private static DriveEntry resolve( MountDescription mount, String path ) {
        String id = MountUtils.getIDForPath( MountUtils.toAbsolutePath( mount.getRoot().getPath(), path ) );
        return Drive.getInstance().resolve( DriveIDUtils.getMountRootID( mount.getID(), id ) );
    }

    private static DriveEntry parent( MountDescription mount, String path ) {
        return resolve( mount, path.substring( 0, path.lastIndexOf( '/' ) + 1 ) );
    }

    /**
     * Runs the result action "result.ftp", as the task planner does, with the files as one job's results.
     */
    private void upload( String propertiesFile, List<String> files ) throws Exception {
        ResultActionFactory<?> factory = spm.get( ResultActionFactory.class ).stream()
                                            .filter( f -> f.getExtensionName().equals( "result.ftp" ) ).findFirst().get();
        ResultActionDefinition definition = readDefinition( new ResultActionDefinition( "result.ftp" ), propertiesFile,
                                                            factory.getInformation( null ).getFields() );
        ResultAction action;
        try {
            action = factory.createInstance( definition, null );
        } catch( ValidationException e ) {
            exitInvalid( e );
            return;
        }
        printSummary( factory.getSummary( definition ) );
        List<Result> results = new ArrayList<>();
        files.forEach( file -> results.add( new LocalFileResult( new File( file ), false ) ) );
        action.setProgressListener( progress -> System.out.println( "Progress: " + progress + "%" ) );
        action.handle( List.of( new ResultContainer( results ) ) );
        System.out.println( "Uploaded " + results.size() + " file(s)" );
    }

    /**
     * Runs the job "job.ftpdownload", as the task planner does, and prints the files it gives.
     */
    private void download( String propertiesFile ) throws Exception {
        JobFactory<?> factory = spm.get( JobFactory.class ).stream()
                                   .filter( f -> f.getExtensionName().equals( "job.ftpdownload" ) ).findFirst().get();
        JobDefinition definition = readDefinition( new JobDefinition( "job.ftpdownload" ), propertiesFile, factory.getInformation( null ).getFields() );
        if( !factory.isAvailable() ) {
            System.err.println( "The job is not available to this user" );
            System.exit( 1 );
        }
        Job job;
        try {
            job = factory.createInstance( definition, null );
        } catch( ValidationException e ) {
            exitInvalid( e );
            return;
        }
        printSummary( factory.getSummary( definition ) );
        job.setProgressListener( progress -> System.out.println( "Progress: " + progress + "%" ) );
        for( Result result : job.execute().getResults( ResultFlavor.FILE ) ) {
            System.out.println( "Downloaded " + ( (LocalFileResult)result ).getFile() );
        }
    }

    /**
     * Fills the definition from the file's key=value lines, storing the values of password fields encoded, as the
     * task planner stores a form.
     */
    private static <D extends AbstractDefinition<D>> D readDefinition( D definition, String propertiesFile, List<Field> fields ) throws IOException {
        Set<String> secrets = new HashSet<>();
        fields.stream().filter( field -> field instanceof PasswordField ).forEach( field -> secrets.add( field.getKey() ) );
        readProperties( propertiesFile ).forEach( ( key, value ) -> {
            definition.setProperty( key, secrets.contains( key ) && !value.isEmpty() ? Encryption.encodePassword( value ) : value );
        } );
        return definition;
    }

    private static Map<String, String> readProperties( String propertiesFile ) throws IOException {
        Properties properties = new Properties();
        try( InputStream in = new FileInputStream( propertiesFile ) ) {
            properties.load( in );
        }
        Map<String, String> map = new HashMap<>();
        properties.stringPropertyNames().forEach( key -> map.put( key, properties.getProperty( key ) ) );
        return map;
    }

    private static void printSummary( SummaryInfo summary ) {
        summary.getEntries().forEach( entry -> System.out.println( entry ) );
    }

    private static void exitInvalid( ValidationException e ) {
        e.getMessages().forEach( System.err::println );
        System.exit( 1 );
    }

    private void printRegistrations() {
        for( ResultActionFactory<?> factory : spm.get( ResultActionFactory.class ) ) {
            System.out.println( "Result action: " + factory.getExtensionName() + " - " + factory.getInformation( null ).getDisplayName() );
        }
        for( JobFactory<?> factory : spm.get( JobFactory.class ) ) {
            System.out.println( "Job: " + factory.getExtensionName() + " - " + factory.getInformation( null ).getDisplayName() );
        }
        for( MountProvider<?> provider : spm.get( MountProvider.class ) ) {
            System.out.println( "Mount provider: " + provider.getExtensionName() + " - " + provider.getDisplayName() + ", directive "
                + provider.getConfigurationUIDirective() );
        }
        spm.get( CombinedFileDescription.class ).forEach( file -> System.out.println( "Combined file: " + file ) );
        spm.get( ServiceMethod.class ).forEach( method -> System.out.println( "Service method: " + method.getMethodName() ) );
        spm.get( ThemeResource.class ).forEach( resource -> System.out.println( "Theme resource: " + resource ) );
        help.getProviders().forEach( ( provider, plugin ) -> System.out.println( "Help provider: " + provider + " for " + plugin ) );
    }
}

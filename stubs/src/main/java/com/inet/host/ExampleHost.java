// Stand-in for the plugin host: a short example host that loads a plugin, as the server does, and
// prints what it registered.
package com.inet.host;

import com.inet.drive.api.mount.MountProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Usage: ExampleHost PLUGINCLASS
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
        ServerPlugin plugin = (ServerPlugin)Class.forName( pluginClass, true, Thread.currentThread().getContextClassLoader() ).getDeclaredConstructor().newInstance();
        spm = new ServerPluginManager( loadedPlugins );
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
        }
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

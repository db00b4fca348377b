/*
 * Registers this plugin's extensions with the server plugin manager, each one guarded by whether
 * another plugin is loaded. registerExtension nests these checks. The task planner factories need
 * only "taskplanner", and the FTP mount provider needs "drive". The web GUI script, stylesheet and
 * connection test method also need "remotegui", and the LESS theme resource needs "theme" on top
 * of that. registerHelp adds help for both areas without any check. init, restart and reset do
 * nothing, so the only state kept here is the static loggers and messages.
 */
package com.inet.ftp;

import com.inet.classloader.I18nMessages;
import com.inet.drive.api.mount.MountProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.ftp.drive.FtpMountProvider;
import com.inet.ftp.drive.webgui.TestConnectionMethod;
import com.inet.ftp.taskplanner.action.FtpResultActionFactory;
import com.inet.ftp.taskplanner.job.FtpDownloadJobFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;

import javax.annotation.Nonnull;

/**
 * Registers the ftp-plugin.
 * There are no required dependencies; every integration hangs on an optional one.
 */
@SuppressWarnings({ "ucd", "deprecation" })
@PluginInfo( //
        id = "ftp", //
        dependencies = "", //
        optionalDependencies = "taskplanner;drive;remotegui;theme", //
        packages = "com.inet.ftp.taskplanner", //
        internal = "commons-vfs2.jar;jsch.jar;httpclient.jar;commons-codec.jar;commons-net.jar", //
        group = "taskplanner", //
        version = "26.10.216", //
        flags = "optional" //
)
public class FtpServerPlugin implements ServerPlugin {

    // Static and created when the class loads, so it can be used before init or registerExtension
    // runs.
    @Nonnull
    public static final Logger TASKPLANNER_LOGGER = LogManager.getLogger("Task Planner");

    /**
     * The drive logger
     */
    @Nonnull
    public static final Logger DRIVE_LOGGER = LogManager.getLogger("Drive");

    // Messages loaded from the ConfigStructure bundle relative to this class. The same object is
    // added to the combined drive script below, so the script carries these texts.
    public static final I18nMessages MSG = new I18nMessages( "com.inet.ftp.structure.i18n.ConfigStructure", FtpServerPlugin.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm ) {
        /* currently no initialization is needed */
    }

    // Each runIfPluginLoaded call runs its Executable only if the named plugin is loaded. Nesting
    // the calls makes each inner registration require every outer plugin as well.
    @Override
    public void registerExtension( final ServerPluginManager spm ) {
        spm.runIfPluginLoaded( "taskplanner", new Executable() {

            @Override
            public void execute() {
                // Both factories are registered together, so the upload action and the download
                // job are available, or not, as a pair.
                spm.register( ResultActionFactory.class, new FtpResultActionFactory() );
                spm.register( JobFactory.class, new FtpDownloadJobFactory() );
            }
        } );

        spm.runIfPluginLoaded( "drive", new Executable() {

            @Override
            public void execute() {
                // The mount provider is registered before the remotegui check. A drive without the
                // remote GUI still gets FTP mounts, just with no configuration page.
                spm.register( MountProvider.class, new FtpMountProvider() );
                spm.runIfPluginLoaded( "remotegui", new Executable() {

                    @Override
                    public void execute() {
                        // Builds a JavaScript file from the directive source plus the MSG
                        // messages. It is then contributed to remotegui's "drive.js" combined
                        // file.
                        FileCombiner.CombinedFile scriptFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                        scriptFile.add( FtpMountProvider.class, "webgui/ftpconfig.directive.js" );
                        scriptFile.addMessages( MSG );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "drive.js", scriptFile ) );
                        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css" );
                        // The absolute path resolves from the classpath root, even though
                        // getClass() here is the anonymous Executable.
                        cssFile.add( getClass(), "/com/inet/ftp/drive/webgui/css/driveftp.css" );
                        // The plain stylesheet is added to remotegui's "defaulttheme.css" combined
                        // file. The LESS version is registered below only if the theme plugin is
                        // also loaded.
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 1123, "defaulttheme.css", cssFile ) );
                        // Makes the connection test available as a remote GUI service method, for
                        // the drive configuration page.
                        spm.register( ServiceMethod.class, new TestConnectionMethod() );
                        spm.runIfPluginLoaded( "theme", new Executable() {

                            @Override
                            public void execute() {
                                // Needs all of drive, remotegui and theme. getResource gives null
                                // if the LESS file is missing from the classpath.
                                spm.register( ThemeResource.class,
                                        new ThemeResource( "remotegui", getClass().getResource( "/com/inet/ftp/drive/webgui/css/driveftp.less" ) ) );
                            }
                        } );
                    }

                } );
            }
        } );
    }

    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // Help is registered for both areas even when taskplanner or drive is not loaded.
        // valueOfExistingOrCreate makes sure the permission exists either way.
        // Each help provider is keyed and permission-guarded by the same name as the plugin it
        // documents.
        container.add( new HelpProviderImpl( "taskplanner", 9103, Permission.valueOfExistingOrCreate( "taskplanner" ) ) {
        }, "taskplanner" );

        // Same pattern as the task planner entry above: a help key, an integer argument passed as
        // given, and a permission with the same name.
        container.add( new HelpProviderImpl( "drive", 9104, Permission.valueOfExistingOrCreate( "drive" ) ) {
        }, "drive" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to do
    }

}

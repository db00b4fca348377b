package com.inet.ftp;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import javax.annotation.Nonnull;

/**
 * There are no required dependencies; every integration hangs on an optional one.
 */
@PluginInfo(id = "ftp", dependencies = "", optionalDependencies = "taskplanner;drive;remotegui;theme", packages = "com.inet.ftp.taskplanner", internal = "commons-vfs2.jar;jsch.jar;httpclient.jar;commons-codec.jar;commons-net.jar", group = "taskplanner", version = "26.10.199", flags = "optional")
public class FtpServerPlugin implements ServerPlugin
{

    /**
     * The taskplanner logger
     */
    @Nonnull
    public static final Logger TASKPLANNER_LOGGER = LogManager.getLogger("Task Planner");

    /**
     * The drive logger
     */
    @Nonnull
    public static final Logger DRIVE_LOGGER    = LogManager.getLogger("Drive");

    /**
     * The server message resources
     */
    public static final I18nMessages MSG       = new I18nMessages("com.inet.ftp.structure.i18n.ConfigStructure",
                                                                  FtpServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        /* currently no initialization is needed */
    }

    /**
     * @see com.inet.plugin.ServerPlugin#registerExtension(com.inet.plugin.ServerPluginManager)
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The task planner is only an optional dependency, so its target, resource and config
        // classes are registered only when that plugin is loaded; without it the FTP plugin adds
        // nothing to the task planner.
        spm.runIfPluginLoaded("taskplanner", () -> {
            spm.register(TaskPlannerTargetFTP.class);
            spm.register(TaskPlannerResourceFTP.class);
            spm.register(ConfigStructureProviderTaskPlanner.class);
            spm.register(TaskPlannerResourceManager.class);
            spm.register(TaskPlannerResourceProviderFTP.class);
        });
        // Same rule for drive: the FTP file system and its config structure are registered only
        // when the drive plugin is loaded.
        spm.runIfPluginLoaded("drive", () -> {
            spm.register(FTPFileSystem.class);
            spm.register(ConfigStructureProviderDrive.class);
        });
    }

    /**
     * @see com.inet.plugin.ServerPlugin#registerHelp(com.inet.plugin.HelpProviderContainer)
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Each help provider is keyed and permission-guarded by the same name as the plugin it
        // documents.
        container.add(new HelpProviderImpl("taskplanner", 9103, Permission.valueOfExistingOrCreate("taskplanner")) {
        }, "taskplanner");
        container.add(new HelpProviderImpl("drive", 9104, Permission.valueOfExistingOrCreate("drive")) {
        }, "drive");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing to do
    }

}

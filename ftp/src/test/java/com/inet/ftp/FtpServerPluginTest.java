/*
 * Checks what FtpServerPlugin registers with a plugin manager built by ExampleHost, first with
 * every optional plugin present and then without drive. The first test reads each registered item
 * back and compares its names. The second shows that everything nested under the drive check
 * disappears together, while the taskplanner part still registers.
 */
package com.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.drive.api.mount.MountProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.host.ExampleHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The plugin, loaded as the example host loads it.
 */
public class FtpServerPluginTest {

    @Test
    public void registersAllItOffers() throws Exception {
        // The assertions below expect taskplanner, drive, remotegui and theme all to be loaded,
        // because each registration in registerExtension sits behind its own runIfPluginLoaded
        // check.
        ServerPluginManager spm = new ExampleHost( FtpServerPlugin.class.getName(), ExampleHost.LOADED_PLUGINS ).getPluginManager();
        assertEquals( "result.ftp", spm.get( ResultActionFactory.class ).get( 0 ).getInformation( null ).getExtensionName() );
        assertEquals( "job.ftpdownload", spm.get( JobFactory.class ).get( 0 ).getInformation( null ).getExtensionName() );
        MountProvider<?> provider = spm.get( MountProvider.class ).get( 0 );
        assertEquals( "ftp-configuration", provider.getConfigurationUIDirective() );
        assertEquals( "FTP / SFTP", provider.getDisplayName() );
        assertEquals( "ftp.drive.testconnection", spm.get( ServiceMethod.class ).get( 0 ).getMethodName() );
        List<CombinedFileDescription> files = spm.get( CombinedFileDescription.class );
        // Indexes 0 and 1 match the order in which registerExtension registers the two combined
        // files: the drive.js script first, then defaulttheme.css.
        assertEquals( "drive.js", files.get( 0 ).getName() );
        // The content is checked rather than only the name, because drive.js is a combined file
        // that this plugin only adds to.
        assertTrue( files.get( 0 ).getFile().getContent().contains( "ftpConfiguration" ) );
        assertTrue( files.get( 0 ).getFile().getContent().contains( "ftp.drive.test.success" ) );
        assertEquals( "defaulttheme.css", files.get( 1 ).getName() );
        // Exactly one ThemeResource is expected, since it is registered only in the innermost
        // theme check.
        assertEquals( 1, spm.get( ThemeResource.class ).size() );
    }

    @Test
    public void registersNoDrivePartWithoutDrive() throws Exception {
        // remotegui and theme stay loaded here, so their absence below comes only from the nesting
        // inside the drive check.
        ServerPluginManager spm = new ExampleHost( FtpServerPlugin.class.getName(), List.of( "taskplanner", "remotegui", "theme" ) ).getPluginManager();
        // The taskplanner registrations do not depend on drive, so the result action factory is
        // still there.
        assertEquals( 1, spm.get( ResultActionFactory.class ).size() );
        assertTrue( spm.get( MountProvider.class ).isEmpty() );
        assertTrue( spm.get( CombinedFileDescription.class ).isEmpty() );
        assertTrue( spm.get( ServiceMethod.class ).isEmpty() );
        assertTrue( spm.get( ThemeResource.class ).isEmpty() );
    }
}

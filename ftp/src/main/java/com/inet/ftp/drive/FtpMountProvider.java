/*
 * Registers FTP drive mounts and turns a mount path plus an entry ID or path into an
 * FtpDriveEntry. mountEntry normalizes the requested ID into a path relative to the mount root,
 * prefixed by the mount subfolder when there is one. It returns null when the request does not lie
 * under the expected base. Each resolved entry gets its own FtpOperations rooted at "/" with the
 * mount's provider configuration. resolve delegates to mountEntry, and clearCache delegates to
 * FtpDriveEntry by mount ID.
 */
package com.inet.ftp.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.api.mount.MountUtils;
import com.inet.ftp.FtpServerPlugin;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MountProvider for the SFTP protocol.
 */
public class FtpMountProvider implements MountProvider<FtpDriveEntry> {

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName() {
    return "sftp";
  }

  /**
   * Creates the drive entry for the given mount path and id.
   */
  public FtpDriveEntry mountEntry( @Nullable DriveEntry parentEntry,
                                   @Nonnull MountDescription mount,
                                   @Nonnull String mountPath,
                                   @Nonnull String mountID ) {
    // mountPath and mountID are not always absolute paths
    String root = mountPath.isEmpty() ? "/" : mountPath;
    // A mount path without a leading slash is an ID and is converted to a path.
    if (!root.startsWith( "/" )) {
      root = MountUtils.getPathFromID( root );
    }
    String mountRelativePath;
    // An ID that already starts with "/" is taken as a mount-relative path as it is.
    if (mountID.startsWith( "/" )) {
      mountRelativePath = mountID;
    } else {
      mountRelativePath = MountUtils.getPathFromID( mountID );
      // The base to strip is the parent's path, or the mount root path when there is no parent or
      // the ID does not lie under it. A mount subfolder replaces this base, and is rejected if it
      // lies outside it.
      String entryPath = parentEntry != null ? parentEntry.getPath() : mount.getRoot().getPath();
      if (!mountRelativePath.startsWith( entryPath )) {
        entryPath = mount.getRoot().getPath();
      }
      if (!root.equals( "/" )) {
        if (!root.startsWith( entryPath )) {
          return null;
        }
        entryPath = root;
      }
      // Both branches keep the leading slash: base "/docs/" or "/docs" with "/docs/a" gives "/a",
      // and the base itself gives "/". "/docsx" is rejected because the prefix must end at a
      // segment boundary.
      if (entryPath.endsWith( "/" )) {
        mountRelativePath = mountRelativePath.substring( entryPath.length() - 1 );
      } else if (mountRelativePath.length() == entryPath.length()) {
        mountRelativePath = "/";
      } else if (mountRelativePath.charAt( entryPath.length() ) == '/') {
        mountRelativePath = mountRelativePath.substring( entryPath.length() );
      } else {
        return null;
      }
    }
    // The ID stays relative to the mount subfolder, while the path below gets the subfolder
    // prepended.
    String mountRelativeId = mountRelativePath;
    if (root.startsWith( "/" ) && root.length() > 1) {
      String mountRootPath = mount.getRoot().getPath();
      if (!root.startsWith( mountRootPath )) {
        return null;
      }
      // With mount root path "/m/" and subfolder "/m/sub", the relative path "/a" becomes
      // "/sub/a".
      mountRelativePath = root.substring( mountRootPath.length() - 1 ) + mountRelativePath;
    }
    return FtpDriveEntry.create( mount,
                                 mountRelativePath,
                                 mountRelativeId,
                                 new FtpOperations( "/", mount.getProviderConfig() ) );
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getConfigurationUIDirective() {
    return "ftp-configuration";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDisplayName() {
    return FtpServerPlugin.MSG.getMsg( "ftp.drive.provider.name" );
  }

  @Override
  public void clearCache( MountDescription mountDescription ) {
    FtpDriveEntry.clearCache( mountDescription.getID() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable URL getIconUrl() {
    return getClass().getResource( "/com/inet/ftp/drive/images/sftp_32.png" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DriveEntry resolve( @Nullable DriveEntry parentEntry, @Nonnull MountDescription mount, @Nonnull String mountPath, @Nonnull String id ) {
    return mountEntry( parentEntry, mount, mountPath, id );
  }

}

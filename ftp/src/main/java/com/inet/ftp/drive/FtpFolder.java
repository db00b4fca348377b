/*
 * Folder view of a remote FTP directory, identified by its mount-relative path and ID. Listing
 * reads child names from the shared RemoteFileCache and turns each one into a drive entry.
 * Creating a child checks the name and rejects an existing entry. It then makes a directory or
 * uploads the given stream through FtpOperations. Afterwards the cache keys of the directory and
 * the new child are invalidated, so later lookups do not see the state from before the creation.
 */
package com.inet.ftp.drive;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.MountDescription;
import com.inet.error.ErrorCode;
import com.inet.ftp.drive.RemoteFileCache.CachedEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Folder feature of an FTP drive entry.
 */
public class FtpFolder implements Folder {

  @Nonnull private final MountDescription mount;

  @Nonnull private final FtpOperations ftp;

  @Nonnull private final RemoteFileCache cache;

  /**
   * Mount-relative path of this directory, used as the cache key and as the base for child paths;
   * "/" is the mount root.
   */
  @Nonnull private final String dirPath;

  /**
   * Directory ID relative to the mount, extended to child IDs in step with dirPath.
   */
  @Nonnull private final String dirId;

  /**
   * Create the folder with the MountDescription to create new entries.
   *
   * @param mount   the mount description
   * @param ftp     FTP operations for the mount
   * @param cache   the remote file cache
   * @param dirPath absolute path relative to the mount root
   * @param dirId   folder id relative to the mount root
   */
  public FtpFolder( @Nonnull MountDescription mount, @Nonnull FtpOperations ftp, @Nonnull RemoteFileCache cache, @Nonnull String dirPath, @Nonnull String dirId ) {
    this.mount = mount;
    this.ftp = ftp;
    this.cache = cache;
    this.dirPath = dirPath;
    this.dirId = dirId;
  }

  @Override
  public @Nonnull List<DriveEntry> getChildren() {
    List<DriveEntry> children = new ArrayList<>();
    CachedEntry folderEntry = cache.getEntry( dirPath );
    List<String> childNames = folderEntry.getChildNames();
    for (String f : childNames) {
      String childPath = childPath( f );
      String childId = childId( f );
      DriveEntry child = FtpDriveEntry.create( mount, childPath, childId, ftp );
      children.add( child );
    }
    return children;
  }

  @Override
  public boolean hasChildren() {
    CachedEntry folderEntry = cache.getEntry( dirPath );
    List<String> childNames = folderEntry.getChildNames();
    return !childNames.isEmpty();
  }

  @Override
  public @Nonnull DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException {
    return this.createEntry( name, null );
  }

  @Override
  public @Nonnull DriveEntry createChild( @Nonnull DataEntry dataEntry ) throws DriveOperationConflictException {
    return this.createEntry( dataEntry.getName(), dataEntry.getContent() );
  }

  private @Nonnull DriveEntry createEntry( @Nonnull String name,
                                           @Nullable InputStream inputStream ) throws DriveOperationConflictException {
    checkName( name );
    String childPath = childPath( name );
    String childId = childId( name );

    // The child's cached state is dropped first, so the existence check below does not rely on an
    // earlier cached lookup.
    cache.invalidate( childPath );
    FtpDriveEntry child = FtpDriveEntry.create( mount, childPath, childId, ftp );
    checkNotExists( child );

    try {
      // A null stream comes from createChild(name), so no data is uploaded. The entry is made
      // through ensureDirectories.
      if (inputStream == null) {
        ftp.ensureDirectories( name, childPath );
      } else {
        // An upload goes into this directory under the given name.
        ftp.upload( inputStream, this.dirPath, name );
      }

      // Both the directory listing and the child's entry are invalidated, so they pick up the new
      // entry.
      cache.invalidate( this.dirPath );
      cache.invalidate( childPath );

      return child;
    } catch (Exception e) {
      // Checked exceptions leave through ErrorCode.throwAny.
      throw ErrorCode.throwAny( e );
    }

  }

  /**
   * Only "." and ".." are rejected here; any other name, including one with a slash, passes.
   */
  private void checkName( @Nonnull String name ) throws DriveOperationConflictException {
    if (name.equals( "." ) || name.equals( ".." )) {
      String msg = DriveUtils.MSG.getMsg( "drive.entry.notallowedname", name );
      throw DriveOperationConflictException
          .createSingleConflictException( false, new SingleEntryConflict( null, null, CONFLICT.invalidName, msg ) );
    }
  }

  private void checkNotExists( @Nonnull DriveEntry entry ) throws DriveOperationConflictException {
    if (entry.exists()) {
      throw DriveOperationConflictException
          .createSingleConflictException( false,
                                          DriveOperationConflictException
                                              .createAlreadyExistConflict( entry.getID(),
                                                                          null,
                                                                          entry.getName(),
                                                                          entry.getPath(),
                                                                          entry.hasFeature( Folder.class ) ) );
    }
  }

  /**
   * Joins without doubling the slash at the root: "/" with "a" gives "/a", and "/docs" with "a"
   * gives "/docs/a".
   */
  private @Nonnull String childPath( @Nonnull String name ) {
    if (dirPath.equals( "/" )) {
      return dirPath + name;
    }
    return dirPath + "/" + name;
  }

  /**
   * Same join as childPath, applied to the ID.
   */
  private @Nonnull String childId( @Nonnull String name ) {
    if (dirId.equals( "/" )) {
      return dirId + name;
    }
    return dirId + "/" + name;
  }

}

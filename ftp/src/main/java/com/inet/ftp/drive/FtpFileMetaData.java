/*
 * Exposes one remote FTP entry to the drive API: its metadata, its features, renaming and
 * deletion. Existence and attributes come from the shared RemoteFileCache under the mount-relative
 * key, so queries may be answered from the cache. Changing calls go through FtpOperations and then
 * invalidate the affected cache keys. getFeature builds folder, content, thumbnail and
 * synchronization views on demand from the cached attributes, and a missing entry yields no
 * feature at all. A rename also notifies drive observers with a removal of the old ID, followed by
 * creation of the resolved new entry.
 */
package com.inet.ftp.drive;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountUtils;
import com.inet.error.ErrorCode;
import com.inet.ftp.drive.RemoteFileCache.CachedEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Meta data of an FTP drive entry.
 */
public class FtpFileMetaData implements MetaData {

  @Nonnull private final static List<Class<? extends DriveFeature>> FOLDER_FEATURES = Collections
      .unmodifiableList( Arrays.asList( Folder.class, MetaData.class, Synchronization.class, Thumbnail.class ) );

  @Nonnull private final static List<Class<? extends DriveFeature>> FILE_FEATURES = Collections
      .unmodifiableList( Arrays.asList( Content.class, MetaData.class, Synchronization.class, Thumbnail.class ) );

  /**
   * Drive entry this metadata belongs to; used for the parent and feature checks during a rename
   * and for the file suffix.
   */
  @Nonnull private final DriveEntry entry;

  @Nonnull private final MountDescription mount;

  /**
   * Runs the remote rename and delete, and is handed on to the folder and content features and to
   * the parent entry.
   */
  @Nonnull private final FtpOperations ftp;

  /**
   * The remote cache service.
   */
  @Nonnull private final RemoteFileCache cache;

  /**
   * The key for the cache (path relative to the mount root).
   */
  @Nonnull private final String key;

  /**
   * The path used for the user (with "/" removed in the end if a folder).
   */
  @Nonnull private final String path;

  /**
   * The id relative to the mount.
   */
  @Nonnull private final String id;

  /**
   * The name of the entry.
   */
  @Nonnull private final String name;

  /**
   * The parent path.
   */
  private final String parentPath;

  /**
   * The absolute path of the entry in the drive.
   */
  @Nonnull private final String absolutePath;




  /**
   * Splits the normalized key at its last slash into parent key and name: key "/docs/a.txt" gives
   * parentPath "/docs" and name "a.txt", and key "/a.txt" gives parentPath "/" and name "a.txt".
   * The mount root key "/" has an empty name and no parent path.
   */
  public FtpFileMetaData( @Nonnull DriveEntry entry, @Nonnull MountDescription mount, @Nonnull String key, @Nonnull String path, @Nonnull FtpOperations ftp, @Nonnull RemoteFileCache cache ) {
    this.entry = entry;
    this.mount = mount;
    this.ftp = ftp;
    this.cache = cache;
    this.key = RemoteFileCache.normalizePath( key );
    this.path = RemoteFileCache.normalizePath( path );
    // The ID is derived from the absolute drive path, which joins the mount root path with the
    // key.
    this.absolutePath = MountUtils.toAbsolutePath( mount.getRoot().getPath(), key );
    this.id = MountUtils.getIDForPath( absolutePath );
    if (key.equals( "/" )) {
      this.name = "";
      this.parentPath = null;
    } else {
      int parentEnd = this.key.lastIndexOf( "/" );
      if (parentEnd == 0) {
        this.parentPath = "/";
      } else {
        this.parentPath = key.substring( 0, parentEnd );
      }
      String name = this.key.substring( parentEnd + 1 );
      if (name.startsWith( "/" )) {
        name = name.substring( 1 );
      }
      this.name = name;
    }
  }

  @Override
  public boolean exists() {
    return fetchInfo() != null;
  }

  /**
   * Null attributes mean the entry does not exist; every existence check and feature lookup goes
   * through here.
   */
  private @Nullable FileAttributes fetchInfo() {
    return cache.getEntry( key ).getAttributes();
  }

  @Override
  public @Nullable DriveEntry getParent() {
    // The root and entries directly under it report the mount root as parent. Otherwise the
    // parent's user path is this path cut at its last slash, so "/docs/sub/a" gives "/docs/sub",
    // and an entry is created from the parent key and that path.
    if (this.parentPath == null || this.parentPath.equals( "/" )) {
      return mount.getRoot();
    } else {
      String path = "/";
      int pathEnd = this.path.lastIndexOf( "/" );
      if (pathEnd > 0) {
        path = this.path.substring( 0, pathEnd );
      }
      return FtpDriveEntry.create( mount, this.parentPath, path, ftp );
    }
  }

  @Override
  public <T> void setMetaData( @Nonnull MetaKey<T> key,
                               @Nullable T value ) throws DriveEntry.UnmodifiableEntryException,
                                                   DriveOperationConflictException {
    // Only NAME can be changed; any other key ends in UnmodifiableEntryException.
    if (NAME.equals( key )) {
      String name = value != null ? String.valueOf( value ).trim() : null;
      // The trimmed name must be a single non-empty segment other than "." or ".."; a null value
      // fails here too.
      if (name == null || name.isEmpty() || name.equals( "." ) || name.equals( ".." ) || name.contains( "/" )) {
        String msg = DriveUtils.MSG.getMsg( "drive.entry.notallowedname", name );
        throw DriveOperationConflictException
            .createSingleConflictException( false, new SingleEntryConflict( null, id, CONFLICT.invalidName, msg ) );
      }
      if (this.key.equals( "/" ) || this.path.equals( "/" )) {
        throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangename", this.name, name ) );
      }
      // Read before the rename, while the old key still resolves to attributes.
      boolean isFolder = this.entry.hasFeature( Folder.class );
      if (this.parentPath != null) {
        // Dropping the cached parent listing first makes the sibling check below see the current
        // children.
        cache.invalidate( this.parentPath );
      }
      Folder parent = this.entry.getParent().getFeature( Folder.class );
      List<DriveEntry> children = parent.getChildren();
      // An existing sibling with the new name stops the rename with an already-exists conflict
      // before the server is touched.
      for (DriveEntry sibling : children) {
        if (name.equals( sibling.getName() )) {
          throw DriveOperationConflictException
              .createSingleConflictException( false,
                                              DriveOperationConflictException
                                                  .createAlreadyExistConflict( sibling.getID(),
                                                                               this.id,
                                                                               this.entry.getName(),
                                                                               this.entry.getPath(),
                                                                               isFolder ) );
        }
      }
      // New key under the same parent: parent "/docs" with name "b.txt" gives "/docs/b.txt", and
      // parent "/" gives "/b.txt".
      String parentKey = this.parentPath.endsWith( "/" ) ? this.parentPath + name : this.parentPath + "/" + name;
      try {
        ftp.rename( this.key, parentKey );

      } catch (Exception e) {
        // A failed remote rename aborts before the cache and observers are touched.
        throw ErrorCode.throwAny( e );
      }
      if (this.parentPath != null) {
        cache.invalidate( this.parentPath );
      }
      // A folder invalidates whole subtrees, because cached descendants can exist below both the
      // old and the new key.
      if (isFolder) {
        cache.invalidateTree( this.key );
        cache.invalidateTree( parentKey );
      } else {
        cache.invalidate( this.key );
        cache.invalidate( parentKey );
      }
      String newId = MountUtils.getIDForPath( MountUtils.toAbsolutePath( this.mount.getRoot().getPath(), parentKey ) );
      Drive drive = Drive.getInstance();
      // Observers see the rename as a removal of the old ID followed by creation of the entry
      // resolved from the new ID.
      drive.notifyObservers( DriveObserver.EventType.REMOVED,
                             new DriveObserver.EventType.RemoveEvent( DriveIDUtils.getMountRootID( mount.getID(), this.id ),
                                              getMetaData( PARENT_ID ),
                                              this.name ) );
      DriveEntry newEntry = drive.resolve( DriveIDUtils.getMountRootID( mount.getID(), newId ) );
      drive.notifyObservers( DriveObserver.EventType.CREATED, newEntry );

    } else {
      throw new DriveEntry.UnmodifiableEntryException( this.entry );
    }
  }

  @Override
  public <T> @Nullable T getMetaData( @Nonnull MetaKey<T> key ) {
    // Keys are matched by their string name; any key not listed returns null.
    switch (key.getKey()) {
      case "MODIFIED":
        FileAttributes attr = fetchInfo();
        if (attr == null) {
          // A missing entry reports a modification time of 0 rather than null.
          return (T)Long.valueOf( 0 );
        }
        return (T)Long.valueOf( attr.getLastModified() );
      case "NAME":
        return (T)this.name;
      case "SIZE":
        Content content = this.getFeature( Content.class );
        // Null for folders and missing entries, because only an existing file has a Content
        // feature.
        return (T)(content != null ? Long.valueOf( content.getSize() ) : null);
      case "PARENT_ID":
        DriveEntry parent = this.entry.getParent();
        return parent != null ? (T)parent.getID() : null;
      case "PATH":
        FileAttributes attributes = fetchInfo();
        // folder paths always end with "/"
        if (attributes != null && attributes.isDirectory()) {
          // Folder paths get a trailing slash, except the root, which is already "/".
          if (this.path.equals( "/" )) {
            return (T)this.path;
          }
          return (T)(this.path + "/");
        }
        return (T)this.path;
      case "ID":
        return (T)this.id;
      case "FILETYPE":
        Content contentType = this.getFeature( Content.class );
        // FILETYPE is the suffix of the entry name and is given only for files.
        return contentType != null ? (T)DriveFileTypeHandler.getSuffix( entry.getName() ) : null;
    }
    return null;
  }

  @Override
  public <T extends DriveFeature> @Nullable T getFeature( Class<T> feature ) throws DriveIOException {
    // A missing entry yields null for every feature, MetaData included.
    FileAttributes attributes = fetchInfo();
    if (attributes == null) {
      // does not exist
      return null;
    } else if (feature == Folder.class && attributes.isDirectory()) {
      return (T)new FtpFolder( mount, ftp, cache, key, path );
    } else if (feature == Content.class && attributes.isFile()) {
      return (T)new FileContent( ftp, cache, key, parentPath, name );
    } else if (feature == MetaData.class) {
      return (T)this;
    } else if (feature == Synchronization.class) {
      return (T)new SynchronizationImpl();
    } else if (feature == Thumbnail.class) {
      // Thumbnails are offered only for files larger than 0 bytes and at most 1048576 bytes whose
      // suffix is in FtpThumbnail.SUFFIXES. The Content lookup also rules out folders, and a 2 MiB
      // png gets no thumbnail.
      if (attributes.getSize() > 0 && attributes.getSize() <= 1024 * 1024) {
        FileContent content = (FileContent)getFeature( Content.class );
        if (content != null) {
          String suffix = DriveFileTypeHandler.getSuffix( entry.getName() );
          if (FtpThumbnail.SUFFIXES.contains( suffix )) {
            return (T)new FtpThumbnail( content, attributes.getLastModified() );
          }
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Deletes the remote entry, recursively for a folder, then drops the cached parent listing and
   * the entry's own cache data. A missing entry is left alone without error, and any failure is
   * rethrown through ErrorCode.throwAny.
   */
  public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException {
    try {
      CachedEntry entry = cache.loadEntry( key );
      FileAttributes attribute = entry.getAttributes();
      if (attribute != null) {
        ftp.delete( key, attribute.isDirectory() );
        if (this.parentPath != null) {
          cache.invalidate( this.parentPath );
        }
        if (attribute.isDirectory()) {
          cache.invalidateTree( key );
        } else {
          cache.invalidate( key );
        }
      }
    } catch (Exception e) {
      throw ErrorCode.throwAny( e );
    }

  }

  /**
   * Synchronization view backed by the cache. The last sync time is when this key was cached, and
   * synchronizing discards cached data for the key and its subtree.
   */
  private class SynchronizationImpl implements Synchronization {

    @Override
    public long lastSynchronization() {
      CachedEntry cachedEntry = cache.getCachedEntry( key );
      // Returns -1 when nothing is cached for this key.
      return cachedEntry != null ? cachedEntry.getCachedAt() : -1;
    }

    @Override
    public void synchronize() {
      cache.invalidateTree( key );
    }

  }

}

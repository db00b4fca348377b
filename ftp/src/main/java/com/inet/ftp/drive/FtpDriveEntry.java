package com.inet.ftp.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;
import com.inet.thread.ServerLock;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry for remote sftp and ftp files
 */
public class FtpDriveEntry implements DriveEntry {

    /**
     * One cache per mount, shared by all entries of that mount. Access is guarded by
     * RemoteFileCache.lockFor(mountID).
     */
    private final static Map<GUID, RemoteFileCache> fileCaches = new HashMap<>();

    /**
     * Clear the FTP cache for a mount
     * 
     * @param mountID of the mount to invalidate
     */
    public static void clearCache( @Nonnull GUID mountID )
    {
        try (ServerLock l = RemoteFileCache.lockFor( mountID ))
        {
            RemoteFileCache cache = fileCaches.get( mountID );
            if( cache != null )
            {
                cache.clearAll();
                // Removing the cache makes the next create() build a fresh one with that call's
                // connection.
                fileCaches.remove( mountID );
            }
        }
    }

    /**
     * Create a new root entry for the mount
     * 
     * @param description the mount
     * @param key the cache key, the path relative to the mount root
     * @param path the path used for the user
     * @param connection the ftp operation to the target
     * @return the new entry
     */
    @Nonnull
    public static FtpDriveEntry create( @Nonnull MountDescription description, @Nonnull String key, @Nonnull String path,
            @Nonnull FtpOperations connection )
    {
        // The mount id keys both the cache map and the lock, so clearCache and create cannot
        // interleave for one mount.
        GUID id = description.getID();
        RemoteFileCache cache;
        try (ServerLock l = RemoteFileCache.lockFor( id ))
        {
            // Only the first create() for a mount supplies the cache's connection. Later
            // connections are passed to the entry but not to the shared cache.
            cache = fileCaches.computeIfAbsent( id, mountID -> {
                return new RemoteFileCache( id, connection );
            } );
        }
        return new FtpDriveEntry( description, key, path, connection, cache );
    }

    @Nonnull
    private FtpFileMetaData entry;

    private FtpDriveEntry( @Nonnull MountDescription description, @Nonnull String key, @Nonnull String path,
            @Nonnull FtpOperations connection, @Nonnull RemoteFileCache cache )
    {
        this.entry = new FtpFileMetaData( this, description, key, path, connection, cache );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    public String getExtensionName()
    {
        return "sftp";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getName()
    {
        return entry.getMetaData( MetaData.NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPath()
    {
        return entry.getMetaData( MetaData.PATH );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getID()
    {
        return entry.getMetaData( MetaData.ID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() throws DriveIOException
    {
        return entry.getMetaData( MetaData.MODIFIED );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return entry.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type ) throws DriveIOException
    {
        return entry.getFeature( type ) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public <T extends DriveFeature> T getFeature( @Nonnull Class<T> type ) throws DriveIOException
    {
        return entry.getFeature( type );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public DriveEntry getParent()
    {
        return entry.getParent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException
    {
        entry.delete( listener );
    }

}

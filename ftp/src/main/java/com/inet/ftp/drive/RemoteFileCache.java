package com.inet.ftp.drive;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.id.GUID;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Cache layer for remote file attributes and directory listings.
 * <p>
 * Caches FileAttributes and childNames per entry. Cache entries expire
 * after a timeout of 600. All operations are protected by a per-mount lock
 * using {@link ThreadUtils#getLock(Object)}.
 * 
 * @see ConnectionPool
 */
public class RemoteFileCache {

    /**
     * Holds cached attributes and child names for a single remote path.
     */
    public static class CachedEntry {

        @Nullable
        private FileAttributes attributes;

        @Nonnull
        private List<@Nonnull String> childNames;

        private long cachedAt;


        /**
         * Creates a new cached entry.
         *
         * @param attributes the file attributes (may be null for non-existing paths)
         * @param childNames child names list, or null if the entry is not a directory
         */
        public CachedEntry( @Nullable FileAttributes attributes, @Nullable List<@Nonnull String> childNames ) {
            this.attributes = attributes;
            // Non-directories and empty directories both get an empty list. Use attributes to tell
            // them apart.
            this.childNames = childNames != null ? Collections.unmodifiableList(childNames) : Collections.emptyList();
            this.cachedAt = System.currentTimeMillis();
        }


        /**
         * @return the cached file attributes or null
         */
        @Nullable
        public FileAttributes getAttributes() {
            return attributes;
        }


        /**
         * @return the cached child names, never null (empty for files)
         */
        @Nonnull
        public List<@Nonnull String> getChildNames() {
            return childNames;
        }


        /**
         * @return the timestamp when this entry was cached
         */
        public long getCachedAt() {
            return cachedAt;
        }
    }


    /**
     * Keys are normalised paths, so "/a" and "/a/" share one entry.
     */
    private final MemoryStoreMap<String, CachedEntry> entries = new MemoryStoreMap<>( 600, true );

    @Nonnull
    private final GUID mountId;

    @Nonnull
    private final FtpOperations connection;


    /**
     * Acquires the cache lock for the given mount.
     * <p>
     * The returned {@link ServerLock} must be used within a
     * try-with-resources block.
     * 
     * <pre>
     * try (ServerLock lock = RemoteFileCache.lockFor(mountId)) {
     *     // critical section
     * }
     * </pre>
     *
     * @param mountId the mount ID used for locking (nonnull)
     * @return the {@link ServerLock} object
     */
    public static ServerLock lockFor( @Nonnull GUID mountId ) {
        // Wrapping the GUID gives a key equal only to other CacheKeys, so this lock never
        // coincides with one taken on the bare GUID.
        return ThreadUtils.getLock( CacheKey.of( mountId ) );
    }

    private static class CacheKey {
        private final GUID guid;

        public static CacheKey of(@Nonnull GUID guid) {
            return new CacheKey(guid);
        }

        private CacheKey(@Nonnull GUID guid) { this.guid = guid; }

        @Override
        public int hashCode() { return java.util.Objects.hash(guid); }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey other = (CacheKey) o;
            return java.util.Objects.equals(guid, other.guid);
        }
    }


    /**
     * Normalizes a path by removing one trailing '/' except when the path is exactly '/'.
     * <p>
     * Examples: "/path/" -> "/path", "/" -> "/", "//" -> "/" (only the last slash is removed).
     *
     * @param path the path to normalize (nonnull)
     * @return the normalized path (nonnull)
     */
    @Nonnull
    public static String normalizePath( @Nonnull String path ) {
        if( path.length() > 1 && path.endsWith( "/" ) ) {
            return path.substring( 0, path.length() - 1 );
        }
        return path;
    }


    /**
     * Creates a new cache for the given mount.
     *
     * @param mountId the unique mount identifier
     * @param connection the FTP/SFTP operations for remote access
     */
    public RemoteFileCache( @Nonnull GUID mountId, @Nonnull FtpOperations connection ) {
        this.mountId = mountId;
        this.connection = connection;
    }


    /**
     * Returns the cached entry for the given path or loads it from the remote server.
     * <p>
     * On cache miss, data is loaded from the remote server via {@link #loadEntry(String)}.
     *
     * @param path the remote path
     * @return the cached or freshly loaded entry (nonnull)
     */
    @Nonnull
    public CachedEntry getEntry( @Nonnull String path ) {
        path = normalizePath( path );

        // The lock is held across the miss, so concurrent callers for one mount don't load the
        // same path twice.
        try (ServerLock l = RemoteFileCache.lockFor( mountId )) {
            CachedEntry entry = entries.get( path );
            if( entry == null ) {
                // A path that does not exist is also cached, with null attributes, so repeated
                // lookups do not hit the server until expiry.
                entry = loadEntry( path );
            }

            return entry;
        }
    }

    /**
     * Get cached entry for the given path or null if no cache exists for the path
     * 
     * @param path the remote path
     * @return the cached entry (nullable)
     */
    @Nullable
    public CachedEntry getCachedEntry( @Nonnull String path ) {
        path = normalizePath( path );

        try (ServerLock l = RemoteFileCache.lockFor( mountId )) {
            return entries.get( path );
        }
    }

    /**
     * Loads a file attributes and directory listing from the remote server
     * and stores the result in the cache.
     *
     * @param path the remote path
     * @return the loaded cache entry (nonnull)
     * @throws DriveIOException if the remote operation fails
     */
    @Nonnull
    public CachedEntry loadEntry( @Nonnull String path ) {
        path = normalizePath( path );
        try (ServerLock l = RemoteFileCache.lockFor( mountId )) {

            try {

                FileAttributes attrs = connection.getFileStatus( path );
                List<@Nonnull String> childNames = null;

                if( attrs != null && attrs.isDirectory() ) {
                    List<FTPFile> children = connection.listFiles( path );
                    // Names starting with "." are dropped, which hides dot files and the "." and
                    // ".." entries.
                    childNames = children.stream().map( FTPFile::getName ).filter( child -> !child.startsWith( "." ) ).collect( Collectors.toList() );
                }

                CachedEntry entry = new CachedEntry( attrs, childNames );
                this.entries.put( path, entry );
                return entry;

            } catch( Exception ex ) {

                // The server name is added to the error for context. It stays "" when the mount
                // description is gone.
                String server = "";
                MountDescription mountDescription = MountManager.getInstance().getMountDescription( mountId );
                if( mountDescription != null ) {
                    server = mountDescription.getProviderConfig().getOrDefault( "server", "" ).trim();
                }
                throw new DriveIOException( ex.getMessage(), ex, server );
            }
        }
    }

    /**
     * Invalidates the cache entry for the given path only.
     * <p>
     * The next access to this path will trigger a fresh load from the remote server.
     *
     * @param path the path to invalidate
     */
    public void invalidate( @Nonnull String path ) {
        path = normalizePath( path );
        try (ServerLock l = RemoteFileCache.lockFor( mountId )) {
            this.entries.remove( path );
        }
    }

    /**
     * Invalidates the cache entry for the given path and all descendant entries.
     * <p>
     * Removes entries where the key {@code equals()} the path or starts with {@code path + "/"}.
     *
     * @param path the root path to invalidate (nonnull)
     */
    public void invalidateTree( @Nonnull String path ) {
        // Checked before normalising. Only the exact path "/" clears the whole cache.
        if( path.equals( "/" ) ) { // if we delete the root, we clear everything
            clearAll();
            return;
        }
        path = normalizePath( path );
        try (ServerLock l = RemoteFileCache.lockFor( mountId )) {
            this.entries.remove( path );
            // The trailing "/" keeps siblings such as "/ab" from matching when "/a" is
            // invalidated.
            String prefix = path + "/";
            // Iterates over a copy, because entries are removed while looping.
            for( String key : new java.util.HashSet<>( entries.keySet() ) ) {
                if( key.startsWith( prefix ) ) {
                    entries.remove( key );
                }
            }
        }
    }

    /**
     * Clears the entire cache for this mount.
     */
    public void clearAll() {
        try (ServerLock l = RemoteFileCache.lockFor( mountId )) {
            this.entries.clear();
        }
    }

}

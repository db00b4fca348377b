package com.inet.ftp.drive;

import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;
import com.inet.error.ErrorCode;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation to get Content of File
 */
public class FileContent implements Content {

    @Nonnull
    private final FtpOperations connection;

    @Nonnull
    private final RemoteFileCache cache;

    @Nonnull
    private final String path;

    @Nonnull
    private final String parentPath;

    @Nonnull
    private final String fileName;

    /**
     * Creates a new instance.
     * 
     * @param connection the ftp connection
     * @param cache the entry cache
     * @param path absolute path of this file
     * @param parentPath path of the parent
     * @param fileName of this file
     */
    public FileContent( @Nonnull FtpOperations connection, @Nonnull RemoteFileCache cache, @Nonnull String path, @Nonnull String parentPath,
            @Nonnull String fileName )
    {
        this.connection = connection;
        this.cache = cache;
        this.path = path;
        this.parentPath = parentPath;
        this.fileName = fileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public InputStream getInputStream()
    {
        byte[] bytes = readBytes();
        return bytes == null ? null : new FastByteArrayInputStream( bytes );
    }

    /**
     * Downloads the content of this file.
     * 
     * @return the bytes of the file or null if the file does not exist
     */
    public byte[] readBytes()
    {
        try
        {
            // loadEntry, not getEntry, so existence is checked against the server. A file deleted
            // remotely returns null rather than stale data.
            if( cache.loadEntry( path ).getAttributes() == null )
            {
                return null;
            }

            return connection.download( parentPath, fileName );
        }
        catch( Exception ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInputStream( @Nonnull InputStream value, @Nullable UploadListener listener ) throws DriveOperationConflictException
    {
        try
        {
            // The upload goes into parentPath under fileName, not to path as a whole.
            connection.upload( value, parentPath, fileName );

            // invalidate cache entry for this and the parent
            cache.invalidate( parentPath );
            cache.invalidate( path );
        }
        catch( Exception ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    @SuppressWarnings("resource")
    public OutputStream getOutputStream() throws DriveOperationConflictException
    {
        // Writes are buffered locally. Content reaches the server only when close() is called.
        return new DiskBufferedOutputStream()
        {
            @Override
            public void close() throws IOException
            {
                // Upload runs before super.close(). An upload failure surfaces from close().
                setInputStream( getInputStream(), null );
                super.close();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        try
        {
            FileAttributes fileAttributes = cache.getEntry( path ).getAttributes();

            // A missing file reports size 0, so callers cannot tell it from an empty file.
            return fileAttributes == null ? 0 : fileAttributes.getSize();
        }
        catch( Exception ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

}

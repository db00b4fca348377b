/*
 * Wraps another Connector and treats the directory the server reports right after login as the
 * client's "/". Incoming absolute paths get that root prefixed, and paths coming back (working
 * directory, listed names) have it stripped. connect must come first; until then rootPath is "/"
 * and paths pass through unchanged. Failures in changeDirectory, isDirectory, getAttributes and
 * download are rethrown as IOException naming the server-side path.
 */
package com.inet.ftp.shared.connector;

import com.inet.ftp.drive.FileAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Connector that treats the working directory after login as the root path, e.g. for a chrooted FTP.
 */
public class PathPrefixConnector implements Connector {

    @Nonnull
    private Connector delegate;

    /**
     * After connect this holds no trailing slash unless it is exactly "/".
     */
    @Nonnull
    private String rootPath = "/";

    /**
     * @param delegate the underlying connector
     */
    public PathPrefixConnector( @Nonnull Connector delegate )
    {
        this.delegate = delegate;
    }

    /**
     * Add root path to path.
     * 
     * @param path client side path
     * @return server side path
     */
    private @Nonnull String toServerPath( @Nonnull String path )
    {
        // Example with rootPath "/home/u": "/" gives "/home/u", "/docs" gives "/home/u/docs",
        // while "/home/u", "/home/u/docs" and the relative "docs" come back unchanged. With
        // rootPath "/", every absolute path starts with the "/" prefix and is left as is.
        if( path.equals( "/" ) )
        {
            return rootPath;
        }
        // a path that names the root path or an entry below it is already a server path
        if( path.startsWith( "/" ) && !path.equals( rootPath ) && !path.startsWith( rootPath.endsWith( "/" ) ? rootPath : rootPath + "/" ) )
        {
            return rootPath + path;
        }
        return path;
    }

    /**
     * Remove the root path from path.
     * 
     * @param path server side path
     * @return client side path
     */
    private @Nonnull String toClientPath( @Nonnull String path )
    {
        if( rootPath.equals( "/" ) )
        {
            return path;
        }
        // Plain prefix match: with rootPath "/home/u", "/home/u/docs" gives "/docs", and "/home/u"
        // leaves an empty rest, which becomes "/".
        if( path.startsWith( rootPath ) )
        {
            String newName = path.substring( rootPath.length() );
            if( newName.isEmpty() )
            {
                newName = "/";
            }
            return newName;
        }
        return path;
    }

    @Override
    public void connect( String server, int port, String user, String password, boolean passiveMode ) throws Exception
    {
        delegate.connect( server, port, user, password, passiveMode );
        // For example, a login directory of "/home/u/" is stored as "/home/u", so that the prefix
        // tests in toServerPath and toClientPath line up.
        rootPath = delegate.getWorkingDirectory();
        if( rootPath.length() > 1 && rootPath.endsWith( "/" ) )
        {
            rootPath = rootPath.substring( 0, rootPath.length() - 1 );
        }
    }

    @Override
    public void disconnect()
    {
        delegate.disconnect();
    }

    @Override
    public void changeDirectory( String path ) throws Exception
    {
        String newPath = toServerPath( path );
        try
        {
            delegate.changeDirectory( newPath );
        }
        catch( Exception e )
        {
            throw new IOException( "Exception occurred while accessing directory \"" + newPath + "\": " + e.getMessage(), e );
        }
    }

    @Override
    public String getWorkingDirectory() throws Exception
    {
        return toClientPath( delegate.getWorkingDirectory() );
    }

    @Override
    public List<FTPFile> listFiles() throws Exception
    {
        List<FTPFile> list = delegate.listFiles();
        // Names are rewritten in place on the delegate's FTPFile objects; bare names without the
        // root prefix stay unchanged.
        list.forEach( ftpFile -> ftpFile.setName( toClientPath( ftpFile.getName() ) ) );
        return list;
    }

    @Override
    public boolean isDirectory( String path ) throws Exception
    {
        String newPath = toServerPath( path );
        try
        {
            return delegate.isDirectory( newPath );
        }
        catch( Exception e )
        {
            throw new IOException( "Exception occurred while checking whether entry is directory \"" + newPath + "\": " + e.getMessage(), e );
        }
    }

    @Override
    public void deleteFile( String path ) throws Exception
    {
        delegate.deleteFile( toServerPath( path ) );
    }

    @Override
    public void removeDirectory( String path ) throws Exception
    {
        delegate.removeDirectory( toServerPath( path ) );
    }

    @Override
    public FileAttributes getAttributes( String path ) throws Exception
    {
        String newPath = toServerPath( path );
        try
        {
            return delegate.getAttributes( newPath );
        }
        catch( Exception e )
        {
            throw new IOException( "Exception occurred while reading attributes of \"" + newPath + "\": " + e.getMessage(), e );
        }
    }

    @Override
    public void rename( String from, String to ) throws Exception
    {
        // Both source and target are mapped, so a move stays inside the same root.
        delegate.rename( toServerPath( from ), toServerPath( to ) );
    }

    @Override
    public void makeDirectory( String path ) throws Exception
    {
        delegate.makeDirectory( toServerPath( path ) );
    }

    @Override
    public void upload( InputStream inputStream, String path ) throws Exception
    {
        delegate.upload( inputStream, toServerPath( path ) );
    }

    @Override
    public void download( String path, OutputStream outputStream ) throws Exception
    {
        String newPath = toServerPath( path );
        try
        {
            delegate.download( newPath, outputStream );
        }
        catch( Exception e )
        {
            throw new IOException( "Exception occurred while reading data of \"" + newPath + "\": " + e.getMessage(), e );
        }
    }

}

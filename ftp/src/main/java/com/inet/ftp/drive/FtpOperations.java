/*
 * Performs the remote operations for a mount: upload, download, status, rename, delete, directory
 * creation and listing. Each call maps its mount-relative path onto the configured root. It then
 * acquires a ConnectionPool from the ConnectionSettings inside try-with-resources, so no
 * connection is held between calls. Failures reach the caller as plain exceptions.
 */
package com.inet.ftp.drive;

import com.inet.drive.api.mount.MountUtils;
import com.inet.ftp.shared.FtpResultHandler;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Contains the core file operations using the FTP protocol.
 */
public class FtpOperations {

  @Nonnull private final ConnectionSettings settings;

  /**
   * Prefix joined to every incoming path by toAbsolutePath; also the directory entered before a
   * folder is removed.
   */
  @Nonnull private final String root;

  public FtpOperations( @Nonnull String rawRoot, @Nonnull Map<String, String> properties ) {
    this.root = rawRoot;
    settings = new ConnectionSettings( properties );

  }

  public void upload( @Nonnull InputStream file, @Nonnull String childPath, @Nonnull String childName ) throws Exception {
    String absoluteChildPath = toAbsolutePath( childPath );
    try (ConnectionPool connectionPool = ConnectionPool.acquire( settings )) {
      String[] names = FtpResultHandler.ensureDirectories(connectionPool, childName, absoluteChildPath);
      // The file is stored under the last name returned by ensureDirectories.
      connectionPool.upload(file, names[names.length -1]);
    }

  }

  public byte @Nonnull [] download( @Nonnull String folder, @Nonnull String file ) throws Exception {
    String absoluteParentPath = toAbsolutePath(folder);
    try (ConnectionPool connectionPool = ConnectionPool.acquire( settings )) {
      return FtpResultHandler.readFile(connectionPool, absoluteParentPath, file);
    }
  }

  public @Nullable FileAttributes getFileStatus( @Nonnull String path ) throws Exception {
    var absolutePath = toAbsolutePath( path );
    try (ConnectionPool connectionPool = ConnectionPool.acquire( settings )) {
      return connectionPool.getAttributes(absolutePath);
    }
  }

  public void rename( @Nonnull String srcPath, @Nonnull String targetPath ) throws Exception {
    srcPath = toAbsolutePath( srcPath );
    targetPath = toAbsolutePath( targetPath );
    try (ConnectionPool connectionPool = ConnectionPool.acquire( settings )) {
      connectionPool.rename(srcPath, targetPath);
    }
  }

  /**
   * Non-recursive mode deletes a single file. Recursive mode walks the tree depth first without
   * recursion. Files are deleted on the first visit and subdirectories are pushed in front of the
   * current directory. The directory itself is removed once a visit finds no subdirectories.
   */
  public void delete( @Nonnull String path, boolean recursive ) throws Exception {
    try (ConnectionPool pool = ConnectionPool.acquire( settings )) {
      //iterative traversal with a list used as stack instead of recursion
      if (!recursive) {
        pool.deleteFile(toAbsolutePath(path));
        return;
      }
      LinkedList<String> stack = new LinkedList<>();
      String currentPath = path;
      while (currentPath != null) {
        var absoluteCurrentPath = toAbsolutePath(currentPath);
        pool.changeDirectory(absoluteCurrentPath);
        int dirCount = 0;
        List<FTPFile> files = pool.listFiles();
        for (FTPFile file : files) {
          String name = file.getName();
          if (".".equals(name) || "..".equals(name)) {
            continue;
          }
          String childPath = currentPath + "/" + name;
          // Symbolic links are deleted with deleteFile rather than descended into.
          if (file.isDirectory() && !file.isSymbolicLink()) {
            dirCount++;
            stack.add(0, childPath);
          } else {
            pool.deleteFile(toAbsolutePath(childPath));
          }
        }
        //after all sub-dirs the parent must be deleted
        if (dirCount == 0) {
          // leave the directory first: a server may refuse to remove the working directory
          pool.changeDirectory(root);
          pool.removeDirectory(absoluteCurrentPath);
        } else {
          // The directory is requeued right behind its subdirectories: for "/d" with subfolders x
          // and y the stack becomes [/d/y, /d/x, /d]. "/d" is therefore listed again only after
          // both are handled.
          stack.add(dirCount, currentPath);
        }
        // poll returns null on an empty stack, which ends the loop.
        currentPath = stack.poll();
      }
    }
  }

  public String[] ensureDirectories( @Nonnull String fileName, @Nonnull String absoluteParentPath ) throws Exception {
    absoluteParentPath = toAbsolutePath( absoluteParentPath );
    try (ConnectionPool connectionPool = ConnectionPool.acquire( settings )) {
      return FtpResultHandler.ensureDirectories(connectionPool, fileName, absoluteParentPath);
    }
  }

  public @Nonnull List<FTPFile> listFiles( @Nonnull String absoluteParentPath ) throws Exception {
    absoluteParentPath = toAbsolutePath( absoluteParentPath );
    try (ConnectionPool connectionPool = ConnectionPool.acquire( settings )) {
      connectionPool.changeDirectory(absoluteParentPath);
      // Keeps files and directories other than "." and ".."; entries of any other type, such as
      // symbolic links, are dropped.
      Predicate<FTPFile> filter = file -> file.isFile()
          || (file.isDirectory() && !".".equals( file.getName() ) && !"..".equals( file.getName() ));
      return connectionPool.listFiles().stream().filter( filter ).collect( Collectors.toList() );
    }
  }

  private @Nonnull String toAbsolutePath( @Nonnull String resourcePath ) {
    return MountUtils.toAbsolutePath( root, resourcePath );
  }

}

package com.inet.ftp.drive;

import com.jcraft.jsch.SftpATTRS;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.net.ftp.FTPFile;

public class FileAttributes {

    private int type;
    
    private long lastModified;
    
    private long size;

    /**
     * Create attributes from SFTP attributes
     * @param attrs information 
     * @return the new attributes
     */
    @Nonnull
    public static FileAttributes fromSftp(@Nonnull SftpATTRS attrs) {
        // Directory is tested before link, so an entry reporting both counts as a directory.
        int type = FTPFile.FILE_TYPE;
        if( attrs.isDir() )
            type = FTPFile.DIRECTORY_TYPE;
        else if( attrs.isLink() )
            type = FTPFile.SYMBOLIC_LINK_TYPE;

        // SFTP mtime is in seconds. Example: 1,700,000,000 s becomes 1,700,000,000,000 ms.
        return new FileAttributes( type, TimeUnit.SECONDS.toMillis( attrs.getMTime() ), attrs.getSize() );
    }
    
    /**
     * Create attributes for FTPFile object
     * @param ftpFile information about the file
     * @return the new attributes
     */
    @Nonnull
    public static FileAttributes fromFtp(@Nonnull FTPFile ftpFile) {
        int type = ftpFile.getType();
        Calendar timestamp = ftpFile.getTimestamp();
        // a date that the listing parser cannot read gives 0, as for a missing entry
        return new FileAttributes( type, timestamp == null ? 0 : timestamp.getTimeInMillis(), ftpFile.getSize() );
    }
    
    private FileAttributes(int type, long lastModified, long size ) {
        this.type = type;
        this.lastModified = lastModified;
        this.size = size;
    }

    
    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return type == FTPFile.DIRECTORY_TYPE;
    }
    
    public boolean isFile() {
        // Symbolic links are neither files nor directories here; both checks return false.
        return type == FTPFile.FILE_TYPE;
    }
}

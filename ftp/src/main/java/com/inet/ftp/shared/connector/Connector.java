package com.inet.ftp.shared.connector;

import com.inet.ftp.drive.FileAttributes;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Interface of the basic layer of the FTP connector.
 */
public interface Connector {

    /**
     * Establish a connection
     * 
     * @param server FTP server.
     * @param port FTP port.
     * @param user FTP user.
     * @param password FTP password.
     * @param passiveMode passive mode flag
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void connect( String server, int port, String user, String password, boolean passiveMode ) throws Exception;

    /**
     * Close connection.
     */
    public void disconnect();

    /**
     * Change the working directory.
     * 
     * @param path the absolute path name of the new working directory
     * @throws Exception if server reports error on request-
     */
    public void changeDirectory( String path ) throws Exception;

    /**
     * Return current working directory.
     * 
     * @return current directory
     * @throws Exception on read error
     */
    public String getWorkingDirectory() throws Exception;

    /**
     * List files in the working directory.
     * 
     * @return a list of FTPFile instances describing the files in the directory
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public List<FTPFile> listFiles() throws Exception;

    /**
     * Check whether the file is a directory or not.
     * 
     * @param path path to check
     * @return true if directory, otherwise false
     * @throws Exception on read error
     */
    public boolean isDirectory( String path ) throws Exception;

    /**
     * Delete the remote file.
     * 
     * @param path the path to the file to delete.
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void deleteFile( String path ) throws Exception;

    /**
     * Delete the remote directory.
     * 
     * @param path the directory to remove. The directory must be empty in order to be removed.
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void removeDirectory( String path ) throws Exception;

    /**
     * Read the attributes from the path.
     * 
     * @param path to read the attributes
     * @return the file attributes may be file, directory or null
     * @throws Exception on read error
     */
    public FileAttributes getAttributes( String path ) throws Exception;

    /**
     * Rename a remote file.
     * 
     * @param from the name of the remote file to rename.
     * @param to the new filename to rename the file to.
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void rename( String from, String to ) throws Exception;

    /**
     * Make a directory on the server.
     * 
     * @param path The path of the directory to create.
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void makeDirectory( String path ) throws Exception;

    /**
     * Stores a file on the server using the given name.
     * 
     * @param inputStream The input stream to store.
     * @param path The path of the file to send.
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void upload( InputStream inputStream, String path ) throws Exception;

    /**
     * Retrieves a named file from the server and writes it to the given OutputStream.
     * 
     * @param path The path of the file to get.
     * @param outputStream The output stream to receive the data.
     * @throws Exception if an I/O error occurs while either sending a command to the server or receiving a reply from
     *             the server.
     */
    public void download( String path, OutputStream outputStream ) throws Exception;

}

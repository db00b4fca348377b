package com.inet.ftp.shared;

import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.shared.FtpDefinition.LogonType;
import com.inet.ftp.shared.connector.Connector;
import com.inet.ftp.shared.connector.FtpConnector;
import com.inet.ftp.shared.connector.PathPrefixConnector;
import com.inet.ftp.shared.connector.SftpConnector;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.Logger;
import com.inet.taskplanner.server.api.action.ResultActionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Each instance holds one connector, created by execute(). upload, download, directoryExists and
 * listFiles use it, so execute() must run first.
 */
public class FtpResultHandler {

    private Map<String, String> properties;

    /**
     * Set by stopRequested(). Each operation checks it once, at its start, so a transfer already
     * under way is not interrupted.
     */
    private boolean cancelled;

    private ResultActionHelper actionHelper = new ResultActionHelper();

    private Connector connector;

    /**
     * Constructs a new instance of FtpResultHandler with the specified properties.
     *
     * @param properties a map of properties for the result handler.
     */
    public FtpResultHandler(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Executes the result handler to establish a connection to the server.
     *
     * @return true if the connection is successfully established, false otherwise.
     * @throws Exception if there is an error during the execution.
     */
    public boolean execute() throws Exception {
        final Logger logger = FtpServerPlugin.TASKPLANNER_LOGGER;
        LogonType loginType = LoginSettings.resolveLoginType(properties);
        String server = ResultActionHelper.getNonEmptyProperty(properties, "server");
        String path = ResultActionHelper.getNonEmptyProperty(properties, "path");

        String protocol = ResultActionHelper.getNonEmptyProperty(properties, "protocol", "ftp");
        String username = null;
        String password = null;
        // in case of "anonymous", those two settings should be empty
        if (!(loginType == LogonType.ANONYMOUS && protocol.equalsIgnoreCase("ftp"))) {
            username = properties.get("username");
            password = properties.get("password");
            password = decryptPassword(password, logger);
        }
        boolean passive =
                       Boolean.parseBoolean( ResultActionHelper.getNonEmptyProperty(properties, "passive", "false"));

        // For example, "out" becomes "out/". A blank path is left as it is.
        if (path.trim().length() > 0 && !path.endsWith("/")) {
            path += "/";
        }
        // Checked before any connector is built, so a stopped task never opens a connection.
        if (cancelled) {
            return false;
        }
        // Every branch below overwrites this value.
        String port = "21";
        switch (protocol) {
            case "ftps":
                connector = new FtpConnector(new FTPSClient(true), logger);
                // Implicit TLS has its own port property, default 990. ftpes shares "portftp" with
                // plain ftp.
                port = ResultActionHelper.getNonEmptyProperty(properties, "portftps", "990");
                break;
            case "ftpes":
                connector = new FtpConnector(new FTPSClient(false), logger);
                port = ResultActionHelper.getNonEmptyProperty(properties, "portftp", "21");
                break;
            case "sftp":
                connector = new SftpConnector(logger);
                port = ResultActionHelper.getNonEmptyProperty(properties, "portsftp", "22");
                // The key is stored encrypted like the password, and it is set only for key-file
                // login.
                if (LogonType.USER_KEYFILE == loginType) {
                    ((SftpConnector)connector).setPrivateKey(decryptPassword(properties.get("privatekey"), logger));
                }
                break;
            case "ftp":
            default:
                connector = new FtpConnector(new FTPClient(), logger);
                port = ResultActionHelper.getNonEmptyProperty(properties, "portftp", "21");
        }

        // Placeholders are resolved after the port property was chosen, so the resolved port may
        // still be non-numeric.
        server = actionHelper.resolvePlaceholder("", server);
        username = actionHelper.resolvePlaceholder("", username);
        port = actionHelper.resolvePlaceholder("", port);
        int ftpPort;
        try {
            ftpPort = Integer.parseInt(port);
        } catch (NumberFormatException e) { // including a null port
            // The fallback is 21 for every protocol, sftp and ftps included.
            ftpPort = FTP.DEFAULT_PORT;
        }

        // Wrapped only after the SFTP key was set, because setPrivateKey needs the unwrapped
        // SftpConnector type.
        connector = new PathPrefixConnector(connector);


        // Connection failures propagate as exceptions. false is returned only for cancellation.
        connector.connect(server, ftpPort, username, password, passive);
        return true;
    }

    /**
     * Decrypts the given password, logging via the given logger if it was not encrypted.
     *
     * @param password the password to decrypt.
     * @param logger the logger to use for logging debug information.
     * @return the decrypted password, or the original password if decryption fails.
     */
    public static String decryptPassword(String password, final Logger logger) {
        // null and empty values are returned unchanged. If decoding fails, the value is returned
        // as given, so clear-text stored passwords keep working.
        if (password != null && !password.isEmpty()) {
            try {
                password = Encryption.decodePassword(password);
            } catch (IOException e) {
                // passwords may still be stored in clear text
                logger.debug("Password was not encrypted! Trying to use the 'unencrypted' version anyway.");
            }
        }
        return password;
    }

    /**
     * Uploads a file using the provided input stream and variable map.
     *
     * @param input the input stream of the file to upload.
     * @param filename the name of the file to be uploaded.
     * @param variableMap a map of variables for the upload.
     * @return true if the file is successfully uploaded, false otherwise.
     * @throws Exception if there is an error during the upload.
     */
    public boolean upload(InputStream input, String filename, Map<String, String> variableMap) throws Exception {
        String fileformat = ResultActionHelper.getNonEmptyProperty(properties, "filenameformat",
                                                                   "[filename] [date] [time]");
        fileformat = ResultActionHelper.normalize(fileformat);
        String name = actionHelper.resolveFilenamePlaceholder(filename, fileformat, variableMap);
        String path = ResultActionHelper.getNonEmptyProperty(properties, "path");

        // Path placeholders are resolved with the file name as context.
        path = actionHelper.resolvePlaceholder(filename, path);
        if (cancelled) {
            connector.disconnect();
            return false;
        }
        // Saved before ensureDirectories changes into the target directory, and restored after the
        // upload.
        String workingDir = connector.getWorkingDirectory();
        // fix the directories if needed, and split the filename into parts
        String[] filenameParts = ensureDirectories(connector, name, path);
        // continue with uploading the file; all parts except the last were explicitly made into directories.
        connector.upload(input, filenameParts[filenameParts.length - 1]);
        /*
         * Change back to the working directory BEFORE returning true, in order to ensure any later
         * sub-directories aren't created relative to the current path
         */
        connector.changeDirectory(workingDir);
        return true;
    }

    /**
     * Downloads a file from the remote connector and saves it to the specified directory.
     *
     * @param directory the directory where the file will be saved.
     * @param remotePath the path of the remote file.
     * @param fileName the name of the file to be downloaded.
     * @return true if the file is successfully downloaded, false otherwise.
     * @throws Exception if there is an error during the download.
     */
    @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" },
            justification = "Destination is previously verified to be a directory. " +
                             "File name is derived from FTP file name")
    public boolean download(File directory, String remotePath, String fileName) throws Exception {
        if (cancelled) {
            connector.disconnect();
            return false;
        }
        File destinationFile = new File(directory, fileName);
        FtpServerPlugin.TASKPLANNER_LOGGER.debug("Downloading from location: '" + remotePath + "', name: '"
                + fileName + "'");
        FtpServerPlugin.TASKPLANNER_LOGGER.debug("Downloading to '" + destinationFile.getAbsolutePath() + "'");

        // Saved before readFile changes into remotePath, and restored after the download, so a
        // relative remotePath resolves from the same directory for every file.
        String workingDir = connector.getWorkingDirectory();
        // Read file from server and write to local system
        OutputStream stream = new FileOutputStream(destinationFile);
        try {
            // The whole remote file is buffered in memory before it is written locally.
            InputStream inputStream = new FastByteArrayInputStream(readFile(connector, remotePath, fileName));
            IOFunctions.copyData(inputStream, stream);
        } finally {
            stream.close();
        }
        connector.changeDirectory(workingDir);
        return true;
    }

    /**
     * Reads a file from the specified remote path and file name using the given connector.
     *
     * @param connector the connector used to read the file.
     * @param remotePath the path of the remote file.
     * @param fileName the name of the file to be read.
     * @return the read file as a byte array.
     * @throws Exception if there is an error during the file reading.
     */
    public static byte @Nonnull [] readFile(Connector connector, String remotePath, String fileName) throws Exception {
        try (FastByteArrayOutputStream stream = new FastByteArrayOutputStream()) {
            // Leaves the connector in remotePath. Later relative operations start from there.
            connector.changeDirectory(remotePath);
            connector.download(fileName, stream);
            return stream.toByteArray();
        }
    }

    /**
     * Disconnects the connector if it is connected.
     */
    public void disconnect() {
        try {
            // Failures are ignored, so this can be called during cleanup whatever state the
            // connection is in.
            connector.disconnect();
        } catch (Exception ignore) {
        }
    }

    /**
     * Ensure that the destination directory exists, and split and return the filename into its
     * constituent parts (path-names)
     *
     * @param connector the connector to use for FTP operations
     * @param fileName the filename to split, which may include relative paths
     * @param path the destination directory path
     * @return an array of strings representing the constituent parts of the filename
     * @throws Exception if an error occurs during FTP operations
     */
    public static String[] ensureDirectories(Connector connector, String fileName, String path) throws Exception {
        // A null path counts as empty. Only the directories from the file name are then used,
        // relative to the current directory.
        if (path == null) {
            path = "";
        }
        // normalize path
        if (path.endsWith("/") && !path.equals("/")) {
            // For example, "out/" becomes "out". The root "/" is kept, so the absolute-path check
            // below still sees it.
            path = path.substring(0, path.length() - 1);
        }
        // Splits on both "/" and "\". For example, "a\b/c.txt" gives ["a", "b", "c.txt"].
        String[] filenameParts = fileName.split("[/\\\\]");
        // append any sub-directories from the filename
        for (int i = 0; i < filenameParts.length - 1; i++) {
            // Empty parts from leading or doubled separators are skipped. The last part is the
            // file name and is never appended.
            if (!filenameParts[i].isEmpty()) {
                // For example, path "out" and name "a/b/f.txt" give "out/a/b".
                if (!path.isEmpty() && !path.endsWith("/")) {
                    path += "/";
                }
                path += filenameParts[i];
            }
        }

        if (path != null && path.trim().length() != 0) {
            // StringTokenizer skips empty tokens, so "x//y" walks only x and y.
            StringTokenizer tokenizer = new StringTokenizer(path, "/");
            // An absolute path is walked from the root. A relative one is walked from the current
            // directory.
            if (path.startsWith("/")) {
                connector.changeDirectory("/");
            }
            while (tokenizer.hasMoreTokens()) {
                String dirName = tokenizer.nextToken();
                try {
                    // Any failure here is treated as a missing directory. If makeDirectory then
                    // fails, its exception propagates.
                    connector.changeDirectory(dirName);
                } catch (Exception e) {
                    // directory doesn't exist, create it
                    connector.makeDirectory(dirName);
                    connector.changeDirectory(dirName);
                }
            }
        }

        // Returns every part, the file name included. The connector is left in the target
        // directory.
        return filenameParts;
    }


    /**
     * Sets the cancelled flag to true, indicating that a stop has been requested.
     */
    public void stopRequested() {
        cancelled = true;
    }


    /**
     * Checks whether a stop has been requested.
     *
     * @return true if a stop has been requested, false otherwise.
     */
    public boolean isStopRequested() {
        return cancelled;
    }

    /**
     * Checks if a directory exists on the FTP server.
     *
     * @param filePath the path of the directory to check.
     * @return true if the directory exists, false otherwise.
     * @throws Exception if there is an error during the directory check.
     */
    public boolean directoryExists(String filePath) throws Exception {
        if (cancelled) {
            connector.disconnect();
            return false;
        }
        // Only directories give true. An existing plain file gives false.
        return connector.isDirectory(filePath);
    }

    /**
     * Lists the files in a directory on the FTP server.
     *
     * @param filePath the path of the directory to list files from.
     * @return a list of FTPFile objects representing the files in the directory.
     * 
     * @throws Exception if there is an error during file listing.
     */
    public List<FTPFile> listFiles(String filePath) throws Exception {
        if (cancelled) {
            connector.disconnect();
            return new ArrayList<>();
        }
        // Changes into filePath to list it, then back, so a relative filePath can be used again.
        String workingDir = connector.getWorkingDirectory();
        connector.changeDirectory(filePath);
        List<FTPFile> files = connector.listFiles();
        connector.changeDirectory(workingDir);
        // Only regular files are returned. Directories and links are filtered out.
        return files.stream().filter(file -> file.isFile()).collect(Collectors.toList());
    }

}

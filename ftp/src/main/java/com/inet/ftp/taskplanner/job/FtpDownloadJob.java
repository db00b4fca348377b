package com.inet.ftp.taskplanner.job;

import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.shared.FtpResultHandler;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileNotFolderException;

/**
 * The job for downloading content from a remote source to the filesystem.
 *
 */
public class FtpDownloadJob extends Job {

  private FtpResultHandler client;

  private Map<String, String> properties;

  /**
   * Constructor for FTP download job.
   *
   * @param definition the definition of this job
   */
  public FtpDownloadJob(JobDefinition definition) {
    super(definition.getCondition());
    properties = definition.getProperties();
    client = new FtpResultHandler(properties);
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Destination is verified to be a directory - or created as such.")
  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    try {
      // Connect before touching the local destination; a failed connect aborts with no progress
      // reported.
      client.execute();
    } catch (Exception e) {
      client.disconnect();
      throw new TaskExecutionException(e);
    }
    setProgress(0);
    // source.path is the remote location, path the local destination directory.
    String source = ResultActionHelper.getNonEmptyProperty(properties, "source.path");
    String path = ResultActionHelper.getNonEmptyProperty(properties, "path");

    File destination = new File(path);
    // A missing destination is created with all its parents; if creation fails the job stops
    // before anything is downloaded.
    if (!destination.exists()) {
      boolean directoryCreated = destination.mkdirs();
      if (!directoryCreated) {
        client.disconnect();
        throw new TaskExecutionException(new IOException("Could not create destination directory: " + destination.getAbsolutePath()));
      }
    }
    // An existing destination that is a plain file is rejected.
    if (!destination.isDirectory()) {
      client.disconnect();
      throw new TaskExecutionException(new FileNotFolderException(path));
    }

    try {
      List<Result> downloadedFiles = downloadFiles(source, destination);
      setProgress(100);
      return new ResultContainer(downloadedFiles);
    } catch (Exception e) {
      throw new TaskExecutionException(e);
    } finally {
      // The connection is closed whether the download succeeds or fails.
      client.disconnect();
    }
  }

  /**
   * Downloads the file(s) to the given destination file.
   *
   * @param resourcePath the content reference to download
   * @param destination location to download the data into
   * @return the list of downloaded results
   * @throws Exception if an IO error occurs
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Destination is previously verified to be a directory. File names are derived from the FTP connection.")
  private List<Result> downloadFiles(String resourcePath, File destination) throws Exception {
    List<Result> downloadedFiles = new ArrayList<>();
    FtpServerPlugin.TASKPLANNER_LOGGER.debug("Checking remote location '" + resourcePath + "'");
    // The result of directoryExists decides the branch: true lists the location and downloads its
    // files, false handles it as a single file path.
    boolean isResourcePathDir = client.directoryExists(resourcePath);

    FtpServerPlugin.TASKPLANNER_LOGGER.debug("Location is directory: " + isResourcePathDir);

    if (isResourcePathDir) {
      List<FTPFile> listFiles = client.listFiles(resourcePath);
      for (FTPFile file : listFiles) {
        // Only regular files are downloaded; subdirectories are skipped and not descended into.
        if (file.isFile()) {
          downloadAndAddToResults(resourcePath, destination, downloadedFiles, file.getName());
        }
      }
    } else {
      Path path = Paths.get(resourcePath);
      // A path without a parent, such as "report.pdf", cannot be split into folder and name and is
      // rejected.
      if (path.getFileName() != null && path.getParent() != null) {
        String parentPath;
        // One trailing slash is removed, e.g. "/data/out/" becomes "/data/out", giving parent
        // "/data/out" minus its last part.
        if (resourcePath.length() > 1 && resourcePath.endsWith("/")) {
          resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        int lastSlashIndex = resourcePath.lastIndexOf("/");
        // For "/report.pdf" the only slash is at index 0, so the parent is the root "/" rather
        // than an empty string.
        if (lastSlashIndex == 0) {
          parentPath = "/";
        } else {
          parentPath = resourcePath.substring(0, lastSlashIndex);
        }
        // For "/data/report.pdf" this gives parent "/data" and file name "report.pdf".
        String fileName = resourcePath.substring(lastSlashIndex + 1);
        downloadAndAddToResults(parentPath, destination, downloadedFiles, fileName);
      } else {
        throw new IllegalArgumentException("The given file path of the remote location could not be resolved.");
      }
    }

    return downloadedFiles;
  }

  /**
   * Downloads the file and adds the File to the downloaded files.
   *
   * @param parentPath where to search for the file to download on the FTP
   * @param destination where to save the file locally
   * @param downloadedFiles the list of downloaded FTP files
   * @param fileName name of the file on the FTP server
   * @throws Exception on java errors
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Destination is previously verified to be a directory. File names are derived from the FTP connection.")
  private void downloadAndAddToResults(String parentPath, File destination, List<Result> downloadedFiles, String fileName) throws Exception {
    client.download(destination, parentPath, fileName);
    // The local file keeps the remote name and lies directly in the destination, which is where
    // download is expected to write it.
    File downloadedFile = new File(destination, fileName);
    downloadedFiles.add(new LocalFileResult(downloadedFile, false));
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition conditionDefinition) {
    return false;
  }
}

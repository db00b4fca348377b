package com.inet.ftp.taskplanner.action;

import com.inet.ftp.shared.FtpResultHandler;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.util.List;

/**
 * Simple result action that provides a FTP upload.
 * 
 */
public class FtpResultAction extends ResultAction {

  private FtpResultHandler client;

  /**
   * A new instance of a FTP result action.
   * 
   * @param definition Definition of this result action
   */
  public FtpResultAction(ResultActionDefinition definition) {
    // The handler is created once per action from the definition's properties and reused for every
    // upload.
    client = new FtpResultHandler(definition.getProperties());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle(List<JobResultContainer> results) throws TaskExecutionException {
    // First connect to the remote FTP instance to enable the file upload
    try {
      // A failed connect aborts before any progress is reported.
      client.execute();
    } catch (Exception e) {
      client.disconnect();
      throw new TaskExecutionException(e);
    }
    setProgress(0);

    // Get information about what files to upload
    for (int containerPosition = 0; containerPosition < results.size(); containerPosition++) {
      int progress = 0;
      JobResultContainer container = results.get(containerPosition);
      // Only file results are uploaded; other flavors in the container are ignored.
      List<Result> result = container.getResults(ResultFlavor.FILE);

      // Upload the file
      for (int resultPosition = 0; resultPosition < result.size(); resultPosition++) {
        // A stop request is checked before each file, so the upload in flight is finished first.
        if (client.isStopRequested()) {
          client.disconnect();
          return;
        }

        // Fetch the file name
        Result r = result.get(resultPosition);
        String filename = ((FileResult)r).getFileName();

        // Fetch the file itself
        try (InputStream str = ((FileResult)r).getFileContent()){
          client.upload(str, filename, container.getMetaProperties());
        } catch (Exception e) {
          client.disconnect();
          throw new TaskExecutionException(e);
        }

        // With 2 containers and 4 files in the first, progress is 12 after its first file and 50
        // after its fourth.
        progress = 100 * (containerPosition + 1) / results.size();
        setProgress(100 * (containerPosition * result.size() + resultPosition + 1) / (results.size() * result.size()));
      }
      setProgress(progress);
    }
    client.disconnect();
    setProgress(100);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopRequested() {
    this.client.stopRequested();
  }

}

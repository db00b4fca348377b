/*
 * Creates FTP download jobs for the task planner under the extension name "job.ftpdownload", and
 * offers them only to users with configuration permission. The form is the shared FTP connection
 * fields, then a remote source path and a local destination folder. Here the key "path" is the
 * local destination directory, which FtpDownloadJob.run creates if needed. In the upload action
 * the same key is the remote directory. Validation checks the connection and the remote source
 * path through FtpDefinition, then checks only the syntax of the local path. The framework
 * overrides near the end each delegate to a helper.
 */
package com.inet.ftp.taskplanner.job;

import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.shared.FtpDefinition;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The factory for creating FTP download jobs.
 *
 */
public class FtpDownloadJobFactory extends JobFactory<FtpDownloadJob> {

  /**
   * Default constructor
   */
  public FtpDownloadJobFactory() {
    super("job.ftpdownload");
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
    // The job returns one LocalFileResult per downloaded file, which is why FILE is the only
    // flavor.
    return Arrays.asList(ResultFlavor.FILE);
  }

  /**
   * The job's evaluateCondition always returns false, and no condition settings are checked here.
   */
  @Override
  protected void validateCondition(@Nonnull JobDefinition definition) throws ValidationException {
    // nothing to validate
  }

  /**
   * Creates the information with the fields of this job.
   *
   * @param user the current user
   * @return the job information
   */
  public JobInfo createInformation(@Nullable GUID user) {
    URL icon = getClass().getResource("/com/inet/ftp/taskplanner/taskplanner.ftp.down.png");
    List<Field> fields = FtpDefinition.buildFields(user);
    fields.add(new GroupField("sourceLabel", FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.sourceLabel")));
    // "source.path" is the remote file or directory that the job downloads from.
    fields.add(new TextField("source.path", FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.srcPath")));
    // This "path" is a local folder, unlike the remote text field with the same key in the upload
    // action.
    fields.add(new FolderField("path", FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path")));

    return new JobInfo(getExtensionName(),
                       FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.name"),
                       FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.description"),
                       icon,
                       "taskplanner.job.ftp",
                       fields);
  }

  /**
   * Validates the connection, the source path and the destination path of the definition.
   *
   * @param definition the definition to validate
   * @param guid the current user
   * @throws ValidationException if the definition is invalid
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only validation is performed here to make sure the path contains only valid characters.")
  protected void validateDefinition(@Nonnull JobDefinition definition, @Nullable GUID guid) throws ValidationException {
    FtpDefinition.validate(definition, guid);
    // Only the remote source path goes through FtpDefinition.validatePath; the local path is
    // checked separately below.
    FtpDefinition.validatePath(definition, "source.path");

    String property = definition.getProperty("path");
    // A missing or blank destination is rejected here, before the syntax check.
    if (property == null || property.trim().isEmpty()) {
      throw new ValidationException(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.filesystem.error.nodir"));
    }
    try {
      // Paths.get only parses the string for the local file system and never touches the disk. For
      // example, a path containing '<' fails on Windows, while a well-formed path that does not
      // exist passes and is created later by the job.
      Paths.get(property);
    } catch (InvalidPathException e) {
      throw new ValidationException(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.filesystem.error.isnodir"));
    }

  }

  /**
   * Creates the job for the definition.
   *
   * @param definition the definition
   * @param user the current user
   * @return the job
   */
  protected FtpDownloadJob createJob(@Nonnull JobDefinition definition, @Nullable GUID user) {
    // Each call builds a new job with its own FtpResultHandler; no connection is made until the
    // job runs.
    return new FtpDownloadJob(definition);
  }

  /**
   * Builds the summary of the definition.
   *
   * @param definition the definition
   * @return the summary
   */
  public JobSummaryInfo buildSummary(@Nonnull JobDefinition definition) {
    // The connection summary comes first, and the source and destination rows are added after it.
    SummaryInfo summary = FtpDefinition.getSummary(definition);
    Map<String, String> properties = definition.getProperties();
    // The source row is added only when the property is non-empty, and the destination row below
    // follows the same rule.
    if (ResultActionHelper.getNonEmptyProperty(properties, "source.path")
                          .length() > 0) {
      summary.getEntries()
             .add(new SummaryEntry(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.srcPath"),
                                   ResultActionHelper.getNonEmptyProperty(properties, "source.path")));
    }
    if (ResultActionHelper.getNonEmptyProperty(properties, "path")
                          .length() > 0) {
      summary.getEntries()
             .add(new SummaryEntry(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path"),
                                   ResultActionHelper.getNonEmptyProperty(properties, "path")));
    }
    // Only the entries list is carried into the JobSummaryInfo.
    return new JobSummaryInfo(summary.getEntries(), null);
  }

  @Override
  public boolean isAvailable() {
    // The check runs on every call, so availability follows the current user's CONFIGURATION
    // permission.
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }

  @Override
  public SummaryInfo getSummary(@Nonnull JobDefinition definition) {
    return buildSummary(definition);
  }

  @Override
  protected FtpDownloadJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID user) {
    // Instance creation goes through createJob, so changes to how jobs are built belong there.
    return createJob(definition, user);
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only validation is performed here to make sure the path contains only valid characters.")
  @Override
  protected void validate(@Nonnull JobDefinition definition, @Nullable GUID guid) throws ValidationException {
    // The checks live in validateDefinition; this override adds nothing to them.
    validateDefinition(definition, guid);
  }

  @Override
  public JobInfo getInformation(@Nullable GUID user) {
    return createInformation(user);
  }

}

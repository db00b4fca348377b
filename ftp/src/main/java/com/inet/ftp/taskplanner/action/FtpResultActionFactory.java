/*
 * Creates FTP upload result actions for the task planner under the extension name "result.ftp".
 * The framework entry points getInformation, validate, createInstanceFrom and getSummary each
 * delegate to a helper that holds the logic. The form is the shared FTP connection fields from
 * FtpDefinition.buildFields, followed by a destination group, a remote path and a file name
 * format. Validation checks the connection, then the path, then requires a non-blank format. The
 * action itself does no work until the task runs its handle method.
 */
package com.inet.ftp.taskplanner.action;

import com.inet.ftp.FtpServerPlugin;
import com.inet.ftp.shared.FtpDefinition;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FilenameField;
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for FTP result actions.
 * 
 */
public class FtpResultActionFactory extends ResultActionFactory<FtpResultAction> {

  /**
   * Default constructor.
   */
  public FtpResultActionFactory() {
    // FtpResultActionBuilder.create gives its definitions this same name, which ties builder-made
    // definitions to this factory.
    super("result.ftp");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition) {
    // Only FILE is accepted because FtpResultAction.handle reads only FILE results and casts each
    // one to FileResult.
    return Arrays.asList(ResultFlavor.FILE);
  }

  /**
   * Creates the information with the fields of this result action.
   * 
   * @param user the current user
   * @return the result action information
   */
  public ResultActionInfo createInformation(@Nullable GUID user) {
    URL icon = getClass().getResource("/com/inet/ftp/taskplanner/taskplanner.ftp.png");
    // Fields are appended to this list below, so buildFields must return a mutable list.
    List<Field> fields = FtpDefinition.buildFields(user);
    // These placeholder names are the ones used in the default format set on the file name field.
    List<String> placeholder = Arrays.asList("filename", "date", "time");

    fields.add(new GroupField("destinationLabel", FtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.destinationLabel")));
    fields.add(new TextField("path", FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path")));
    FilenameField filenameField = new FilenameField("filenameformat", FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.filenameformat"));
    // The same default string is passed to buildSummary, so the summary and the form show the same
    // format for an unset property.
    filenameField.setValue("[filename] [date] [time]");
    fields.add(filenameField);

    return new ResultActionInfo(getExtensionName(),
                                FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.name"),
                                FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.description"),
                                icon,
                                "taskplanner.action.ftp",
                                fields,
                                placeholder);
  }

  /**
   * Validates the connection, the path and the file name format of the definition.
   * 
   * @param definition the definition to validate
   * @param user the current user
   * @throws ValidationException if the definition is invalid
   */
  protected void validateDefinition(@Nonnull ResultActionDefinition definition, @Nullable GUID user) throws ValidationException {
    // The connection is checked before the remote path, so a bad connection is reported before any
    // path error.
    FtpDefinition.validate(definition, user);
    FtpDefinition.validatePath(definition, "path");

    String fileNameFormat = definition.getProperty("filenameformat");
    // Null, empty and whitespace-only formats such as "   " are all rejected, so a valid
    // definition never uploads with an empty name pattern.
    if (fileNameFormat == null || fileNameFormat.trim().isEmpty()) {
      throw new ValidationException(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.nofilenameformat"));
    }
  }

  /**
   * Creates the result action for the definition.
   * 
   * @param definition the definition
   * @param user the current user
   * @return the result action
   */
  protected FtpResultAction createAction(@Nonnull ResultActionDefinition definition, @Nullable GUID user) {
    // Each call builds a new action, and each action builds its own FtpResultHandler from the
    // definition properties; no connection is opened here.
    return new FtpResultAction(definition);
  }

  /**
   * Builds the summary of the definition.
   * 
   * @param definition the definition
   * @return the summary
   */
  public SummaryInfo buildSummary(@Nonnull ResultActionDefinition definition) {
    SummaryInfo summary = FtpDefinition.getSummary(definition);
    Map<String, String> properties = definition.getProperties();
    // The path entry is added only when the helper yields a non-empty string, so an unset path
    // leaves no empty row in the summary.
    if (ResultActionHelper.getNonEmptyProperty(properties, "path")
                          .length() > 0) {
      summary.getEntries()
             .add(new SummaryEntry(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path"),
                                   ResultActionHelper.getNonEmptyProperty(properties, "path")));
    }
    // Because a default is supplied, a definition without a format is still summarised with the
    // default pattern.
    if (ResultActionHelper.getNonEmptyProperty(properties, "filenameformat", "[filename] [date] [time]")
                          .length() > 0) {
      summary.getEntries()
             .add(new SummaryEntry(FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.filenameformat.summary"),
                                   ResultActionHelper.getNonEmptyProperty(properties, "filenameformat", "[filename] [date] [time]")));
    }
    return summary;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
    return buildSummary(definition);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FtpResultAction createInstanceFrom(@Nonnull ResultActionDefinition definition, @Nullable GUID user) {
    // Instance creation goes through createAction, so changes to how actions are built belong
    // there.
    return createAction(definition, user);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID user) throws ValidationException {
    // The checks live in validateDefinition; this override adds nothing to them.
    validateDefinition(definition, user);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultActionInfo getInformation(@Nullable GUID user) {
    return createInformation(user);
  }

}

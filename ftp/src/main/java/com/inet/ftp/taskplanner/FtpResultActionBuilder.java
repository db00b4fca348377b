package com.inet.ftp.taskplanner;

import com.inet.annotations.PublicApi;
import com.inet.ftp.shared.FtpDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Builder for the definition of a FTP result action.
 * 
 */
@PublicApi
public class FtpResultActionBuilder {

  /**
   * Keys here become the definition's properties one to one in create(), so they must match what
   * the FTP result handler reads.
   */
  private Map<String, String> properties = new HashMap<>();

  /**
   * Creates a new builder with the default FTP settings.
   * 
   * @return the builder
   */
  public static FtpResultActionBuilder createFTPConnection() {
    // Each protocol keeps its own port, starting at the defaults 21 for ftp, 990 for ftps and 22
    // for sftp.
    FtpResultActionBuilder builder = new FtpResultActionBuilder();
    builder.properties.put("protocol", "ftp");
    builder.properties.put("portftp", "21");
    builder.properties.put("portftps", "990");
    builder.properties.put("portsftp", "22");
    return builder;
  }

  /**
   * Sets the server URL of the FTP instance.
   * 
   * @param serverURL the server URL
   * @return the builder
   */
  public FtpResultActionBuilder setServerURL(String serverURL) {
    properties.put("server", serverURL);
    return this;
  }

  /**
   * Sets the FTP login credentials to a specific user.
   * 
   * @param username the user
   * @param password the password of the user
   * @return the builder
   */
  public FtpResultActionBuilder setUserLogin(String username, String password) {
    // Setting a login overwrites username, password and logintype, so the last of setUserLogin and
    // setAnonymousLogin wins.
    properties.put("username", username);
    properties.put("password", password);
    properties.put("logintype", FtpDefinition.LogonType.USER_PASSWORD.toString());
    return this;
  }

  /**
   * Sets the FTP login credentials to anonymous.
   * 
   * @return the builder
   */
  @SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "An empty password is used for anonymous logins")
  public FtpResultActionBuilder setAnonymousLogin() {
    properties.put("username", "anonymous");
    properties.put("password", "");
    properties.put("logintype", FtpDefinition.LogonType.ANONYMOUS.toString());
    return this;
  }

  /**
   * Set a path on the ftp server.
   * 
   * @param serverPath the path on the server
   * @return the builder
   */
  public FtpResultActionBuilder setServerPath(String serverPath) {
    properties.put("path", serverPath);
    return this;
  }

  /**
   * Set the port for sftp, ftp and ftps at once.<br>
   * If you only plan to use ftp you may want to set the port directly at the property portftp.
   * 
   * @param serverPort the port on the server
   * @return the builder
   */
  public FtpResultActionBuilder setServerPort(int serverPort) {
    // All three port keys get the same value, e.g. 2121 for ftp, ftps and sftp alike, whatever
    // protocol is chosen.
    properties.put("portftp", String.valueOf(serverPort));
    properties.put("portsftp", String.valueOf(serverPort));
    properties.put("portftps", String.valueOf(serverPort));
    return this;
  }

  /**
   * Sets the server security type. Defaults to ftp.
   * 
   * @param securityType the security type
   * @return the builder
   */
  public FtpResultActionBuilder setServerProtocol(String securityType) {
    // Null or any value other than sftp, ftps or ftpes (case-insensitive) falls back to "ftp"; an
    // accepted value is stored in lower case, e.g. "SFTP" as "sftp", the form the handler switches on.
    if (securityType == null || !(securityType.equalsIgnoreCase("sftp") || securityType.equalsIgnoreCase("ftps") || securityType.equalsIgnoreCase("ftpes"))) {
      properties.put("protocol", "ftp");
    } else {
      properties.put("protocol", securityType.toLowerCase(java.util.Locale.ROOT));
    }
    return this;
  }

  /**
   * Set the filename format on the FtpServer.<br>
   * Here you can enter placeholders for the name format with a representation of [placeholder] such as [filename] or [date].
   * The placeholder [filename] is the most common one and repesents the original filename of the file from the results container.
   * 
   * @param fileNameFormat the format of the file names
   * @return the builder
   */
  public FtpResultActionBuilder setFileNameFormat(String fileNameFormat) {
    properties.put("filenameformat", fileNameFormat);
    return this;
  }

  /**
   * Generate the result action from this builder
   * 
   * @return the ResultActionDefinition for this builder
   */
  public ResultActionDefinition create() {
    // The id must equal the one FtpResultActionFactory registers ("result.ftp"). Keys never set,
    // such as server or path, are simply absent.
    ResultActionDefinition definition = new ResultActionDefinition("result.ftp");
    for (String key : properties.keySet()) {
      definition.setProperty(key, properties.get(key));
    }
    return definition;
  }
}

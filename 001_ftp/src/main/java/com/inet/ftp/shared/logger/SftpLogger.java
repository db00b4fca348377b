package com.inet.ftp.shared.logger;

import com.inet.logging.LogManager;
import com.jcraft.jsch.Logger;

/**
 * Logger for the Sftp library
 */
public class SftpLogger implements Logger {

  /**
   * Every JSch message is forwarded to the application logger under the "[SFTP] " prefix.
   */
  private final com.inet.logging.Logger logger;
  private final String logPrefix = "[SFTP] ";

  /**
   * Creates a new logger instance
   */
  public SftpLogger() {
    this.logger = LogManager.getApplicationLogger();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(int level) {
    // JSch is told every level is enabled, so any filtering is left to the application logger.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void log(int level, String message) {
    // JSch levels 0 to 4 map to debug, info, warn, error and fatal; any other level is dropped.
    switch (level) {
      case 0:
        logger.debug(logPrefix, message);
        break;
      case 1:
        logger.info(logPrefix, message);
        break;
      case 2:
        logger.warn(logPrefix, message);
        break;
      case 3:
        logger.error(logPrefix, message);
        break;
      case 4:
        logger.fatal(logPrefix + message);
        break;
      default:
        //do nothing
    }
  }
}

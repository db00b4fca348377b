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
    // JSch levels DEBUG to FATAL map to debug, info, warn, error and fatal; any other level is dropped.
    switch (level) {
      case Logger.DEBUG:
        logger.debug(logPrefix, message);
        break;
      case Logger.INFO:
        logger.info(logPrefix, message);
        break;
      case Logger.WARN:
        logger.warn(logPrefix, message);
        break;
      case Logger.ERROR:
        logger.error(logPrefix, message);
        break;
      case Logger.FATAL:
        logger.fatal(logPrefix + message);
        break;
      default:
        //do nothing
    }
  }
}

package com.inet.ftp.drive;

import com.inet.drive.api.feature.Thumbnail;
import com.inet.lib.io.FastByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link Thumbnail} for an FTP drive entry.
 */
public class FtpThumbnail implements Thumbnail {

  /**
   * Suffixes are matched exactly, as returned by DriveFileTypeHandler.getSuffix.
   */
  @Nonnull
  public static final Set<String> SUFFIXES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ico", "jpg", "bmp", "webp", "png", "gif", "jpeg")));

  private FileContent content;

  private long timestamp;

  /**
   * Creates new thumbnail.
   *
   * @param content the content of the image file
   * @param timestamp the last modified time
   */
  public FtpThumbnail(
                      @Nonnull FileContent content,
                      long timestamp ) {
    this.content = content;
    this.timestamp = timestamp;
  }

  @Override
  public @Nullable InputStream getThumbnail(
                                            @Nonnull Size size )
                                            throws MalformedURLException,
                                                IOException {
    // ignore size parameter because the content should be smaller than 1MB
    try {
      byte[] bytes = content.readBytes();
      if (bytes == null) {
        return null;
      }

      return new FastByteArrayInputStream( bytes );
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public void resetThumbnails( @Nullable Size... sizes ) {
    // ignore
  }

  @Override
  public long getThumbnailTimestamp( @Nonnull Size size ) {
    // Every size shares the file's modification time taken when this thumbnail was created.
    return timestamp;
  }

}

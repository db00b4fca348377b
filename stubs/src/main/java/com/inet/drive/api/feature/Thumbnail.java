// Stand-in for the plugin host's API: the preview image of an entry.
package com.inet.drive.api.feature;

import java.io.IOException;
import java.io.InputStream;

public interface Thumbnail extends DriveFeature {

    /**
     * The sizes of a thumbnail.
     */
    enum Size {
        SMALL, LARGE
    }

    InputStream getThumbnail( Size size ) throws IOException;

    void resetThumbnails( Size... sizes );

    long getThumbnailTimestamp( Size size );
}

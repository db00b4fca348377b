// Stand-in for the plugin host's API: a result that is a file.
package com.inet.taskplanner.server.api.result;

import java.io.IOException;
import java.io.InputStream;

public interface FileResult extends Result {

    String getFileName();

    InputStream getFileContent() throws IOException;

    @Override
    default ResultFlavor getFlavor() {
        return ResultFlavor.FILE;
    }
}

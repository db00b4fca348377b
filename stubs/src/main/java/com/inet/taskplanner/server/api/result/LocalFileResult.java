// Stand-in for the plugin host's API: a file result of a file on this machine.
package com.inet.taskplanner.server.api.result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileResult implements FileResult {

    private final File file;

    private final boolean temporary;

    /**
     * @param file the file
     * @param temporary whether the file is deleted when the task is done with it
     */
    public LocalFileResult( File file, boolean temporary ) {
        this.file = file;
        this.temporary = temporary;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    @Override
    public InputStream getFileContent() throws IOException {
        return new FileInputStream( file );
    }
}

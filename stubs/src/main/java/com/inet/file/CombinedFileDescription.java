// Stand-in for the plugin host's API: names the web file of an application that a CombinedFile joins.
package com.inet.file;

public class CombinedFileDescription {

    private final String application;

    private final int priority;

    private final String name;

    private final FileCombiner.CombinedFile file;

    public CombinedFileDescription( String application, String name, FileCombiner.CombinedFile file ) {
        this( application, 0, name, file );
    }

    public CombinedFileDescription( String application, int priority, String name, FileCombiner.CombinedFile file ) {
        this.application = application;
        this.priority = priority;
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public FileCombiner.CombinedFile getFile() {
        return file;
    }

    @Override
    public String toString() {
        return application + "/" + name + " (priority " + priority + ", " + file.getContentType() + ", " + file.getContent().length() + " chars)";
    }
}

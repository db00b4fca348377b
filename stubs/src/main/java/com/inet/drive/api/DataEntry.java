// Stand-in for the plugin host's API: a named content to store as a new file.
package com.inet.drive.api;

import java.io.InputStream;

public interface DataEntry {

    String getName();

    InputStream getContent();
}

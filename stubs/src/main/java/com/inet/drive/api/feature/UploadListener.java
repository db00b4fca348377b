// Stand-in for the plugin host's API: told of an upload's progress.
package com.inet.drive.api.feature;

public interface UploadListener {
}

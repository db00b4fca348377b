// Stand-in for the plugin host's API: told of a long operation's progress.
package com.inet.drive.api;

public interface OperationProgressListener {
}

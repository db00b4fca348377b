// Stand-in for the plugin host's API: the kind of a result.
package com.inet.taskplanner.server.api.result;

public enum ResultFlavor {
    FILE
}

// Stand-in for the plugin host's API: a result of a job.
package com.inet.taskplanner.server.api.result;

public interface Result {

    ResultFlavor getFlavor();
}

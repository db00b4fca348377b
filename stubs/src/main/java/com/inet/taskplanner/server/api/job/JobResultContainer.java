// Stand-in for the plugin host's API: the results of a job.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;
import java.util.Map;

public interface JobResultContainer {

    List<Result> getResults( ResultFlavor flavor );

    /**
     * @return the values that the results' placeholders may name
     */
    Map<String, String> getMetaProperties();
}

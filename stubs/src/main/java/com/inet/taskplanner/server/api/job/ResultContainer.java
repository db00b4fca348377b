// Stand-in for the plugin host's API: a plain list of results.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResultContainer implements JobResultContainer {

    private final List<Result> results;

    private final Map<String, String> metaProperties = new HashMap<>();

    public ResultContainer( List<Result> results ) {
        this.results = results;
    }

    @Override
    public List<Result> getResults( ResultFlavor flavor ) {
        return results.stream().filter( result -> result.getFlavor() == flavor ).collect( Collectors.toList() );
    }

    @Override
    public Map<String, String> getMetaProperties() {
        return metaProperties;
    }
}

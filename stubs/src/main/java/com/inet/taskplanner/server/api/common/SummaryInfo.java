// Stand-in for the plugin host's API: the summary of a definition that the task planner shows.
package com.inet.taskplanner.server.api.common;

import java.util.ArrayList;
import java.util.List;

public class SummaryInfo {

    private final List<SummaryEntry> entries;

    public SummaryInfo( List<SummaryEntry> entries ) {
        this.entries = new ArrayList<>( entries );
    }

    public List<SummaryEntry> getEntries() {
        return entries;
    }
}

// Stand-in for the plugin host's API: the summary of a job's definition.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;

import java.util.List;

public class JobSummaryInfo extends SummaryInfo {

    /**
     * @param entries the lines of the summary
     * @param conditionEntries the lines that describe the job's condition, or null
     */
    public JobSummaryInfo( List<SummaryEntry> entries, List<SummaryEntry> conditionEntries ) {
        super( entries );
    }
}

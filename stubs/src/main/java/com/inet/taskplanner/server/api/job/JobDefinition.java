// Stand-in for the plugin host's API: the stored settings of a task's job.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

public class JobDefinition extends AbstractDefinition<JobDefinition> {

    private ConditionDefinition condition;

    public JobDefinition( String extensionName ) {
        super( extensionName );
    }

    /**
     * @return the job's condition, or null for a job that always runs
     */
    public ConditionDefinition getCondition() {
        return condition;
    }
}

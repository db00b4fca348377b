// Stand-in for the plugin host's API: a job of a task that gives results.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

import java.util.function.IntConsumer;

public abstract class Job {

    private final ConditionDefinition condition;

    private IntConsumer progressListener = progress -> {};

    protected Job( ConditionDefinition condition ) {
        this.condition = condition;
    }

    protected abstract JobResultContainer run() throws TaskExecutionException;

    protected abstract boolean evaluateCondition( ConditionDefinition conditionDefinition );

    /**
     * Runs the job as the task planner does.
     * @return the job's results
     * @throws TaskExecutionException if the job fails
     */
    public JobResultContainer execute() throws TaskExecutionException {
        return run();
    }

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress ) {
        progressListener.accept( progress );
    }

    public void setProgressListener( IntConsumer progressListener ) {
        this.progressListener = progressListener;
    }
}

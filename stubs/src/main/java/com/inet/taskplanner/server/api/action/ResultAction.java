// Stand-in for the plugin host's API: an action that the task planner hands a task's results.
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.function.IntConsumer;

public abstract class ResultAction {

    private IntConsumer progressListener = progress -> {};

    public abstract void handle( List<JobResultContainer> results ) throws TaskExecutionException;

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress ) {
        progressListener.accept( progress );
    }

    public void setProgressListener( IntConsumer progressListener ) {
        this.progressListener = progressListener;
    }

    /**
     * Asks the running action to stop.
     */
    public void stopRequested() {
    }
}

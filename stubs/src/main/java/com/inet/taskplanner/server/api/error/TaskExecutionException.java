// Stand-in for the plugin host's API: a job or action that failed while it ran.
package com.inet.taskplanner.server.api.error;

public class TaskExecutionException extends Exception {

    public TaskExecutionException( Throwable cause ) {
        super( cause );
    }
}

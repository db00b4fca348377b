// Stand-in for the plugin host's API: makes a kind of job from its definition.
package com.inet.taskplanner.server.api.job;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

/**
 * @param <T> the type of the job
 */
public abstract class JobFactory<T extends Job> {

    private final String extensionName;

    protected JobFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return whether the current user may use this kind of job
     */
    public boolean isAvailable() {
        return true;
    }

    public abstract JobInfo getInformation( GUID user );

    public abstract List<ResultFlavor> getResultFlavors( JobDefinition definition );

    public abstract SummaryInfo getSummary( JobDefinition definition );

    protected abstract void validateCondition( JobDefinition definition ) throws ValidationException;

    protected abstract void validate( JobDefinition definition, GUID user ) throws ValidationException;

    protected abstract T createInstanceFrom( JobDefinition definition, GUID user );

    /**
     * Validates the definition, then makes the job.
     * @param definition the definition
     * @param user the user who runs the task
     * @return the job
     * @throws ValidationException if the definition is not valid
     */
    public T createInstance( JobDefinition definition, GUID user ) throws ValidationException {
        validateCondition( definition );
        validate( definition, user );
        return createInstanceFrom( definition, user );
    }
}

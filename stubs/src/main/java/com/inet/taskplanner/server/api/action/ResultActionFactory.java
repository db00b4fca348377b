// Stand-in for the plugin host's API: makes a kind of result action from its definition.
package com.inet.taskplanner.server.api.action;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

/**
 * @param <T> the type of the action
 */
public abstract class ResultActionFactory<T extends ResultAction> {

    private final String extensionName;

    protected ResultActionFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public abstract ResultActionInfo getInformation( GUID user );

    public abstract List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition );

    public abstract SummaryInfo getSummary( ResultActionDefinition definition );

    protected abstract void validate( ResultActionDefinition definition, GUID user ) throws ValidationException;

    protected abstract T createInstanceFrom( ResultActionDefinition definition, GUID user );

    /**
     * Validates the definition, then makes the action.
     * @param definition the definition
     * @param user the user who runs the task
     * @return the action
     * @throws ValidationException if the definition is not valid
     */
    public T createInstance( ResultActionDefinition definition, GUID user ) throws ValidationException {
        validate( definition, user );
        return createInstanceFrom( definition, user );
    }
}

// Stand-in for the plugin host's API: the stored settings of a task's result action.
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

public class ResultActionDefinition extends AbstractDefinition<ResultActionDefinition> {

    public ResultActionDefinition( String extensionName ) {
        super( extensionName );
    }
}

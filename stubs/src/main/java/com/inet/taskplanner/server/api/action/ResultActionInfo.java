// Stand-in for the plugin host's API: what the task planner shows of a result action: its name, texts and fields.
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

public class ResultActionInfo {

    private final String extensionName;

    private final String displayName;

    private final List<Field> fields;

    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<Field> fields,
                             List<String> placeholders ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.fields = fields;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<Field> getFields() {
        return fields;
    }
}

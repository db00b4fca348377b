// Stand-in for the plugin host's API: what the task planner shows of a job: its name, texts and fields.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

public class JobInfo {

    private final String extensionName;

    private final String displayName;

    private final List<Field> fields;

    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<Field> fields ) {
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

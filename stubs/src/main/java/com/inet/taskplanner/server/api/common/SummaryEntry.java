// Stand-in for the plugin host's API: one line of a definition's summary.
package com.inet.taskplanner.server.api.common;

public class SummaryEntry {

    private final String label;

    private final String value;

    public SummaryEntry( String label, String value ) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + ": " + value;
    }
}

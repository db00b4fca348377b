// Stand-in for the plugin host's API: the stored condition of a job.
package com.inet.taskplanner.server.api.job;

public class ConditionDefinition {
}

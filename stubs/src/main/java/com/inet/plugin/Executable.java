// Stand-in for the plugin host's API: a block of code that the host runs.
package com.inet.plugin;

public interface Executable {

    void execute();
}

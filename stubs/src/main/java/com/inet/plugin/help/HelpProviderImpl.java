// Stand-in for the plugin host's API: a plugin's help pages, shown to users with the permission.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

public class HelpProviderImpl {

    private final String key;

    private final int helpId;

    private final Permission permission;

    public HelpProviderImpl( String key, int helpId, Permission permission ) {
        this.key = key;
        this.helpId = helpId;
        this.permission = permission;
    }

    @Override
    public String toString() {
        return key + " (help id " + helpId + ", permission " + permission + ")";
    }
}

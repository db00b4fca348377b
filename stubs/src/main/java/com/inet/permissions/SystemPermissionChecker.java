// Stand-in for the plugin host's API: checks the permissions of the current user, whom the host sets.
package com.inet.permissions;

import java.util.Set;

public class SystemPermissionChecker {

    private static volatile Set<Permission> currentUserPermissions = Set.of();

    public static void setCurrentUserPermissions( Set<Permission> permissions ) {
        currentUserPermissions = permissions;
    }

    public static boolean checkAccess( Permission permission ) {
        return currentUserPermissions.contains( permission );
    }
}

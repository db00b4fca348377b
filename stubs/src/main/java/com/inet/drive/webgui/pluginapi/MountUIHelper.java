// Stand-in for the plugin host's API: helps the mount configuration forms of the web GUI.
package com.inet.drive.webgui.pluginapi;

import com.inet.lib.util.Encryption;

import java.util.Map;

public class MountUIHelper {

    /**
     * Puts the password that the form sent into the form in which the host stores passwords.
     * @param properties the mount's settings from the form
     */
    public static void resolvePassword( Map<String, String> properties ) {
        String password = properties.get( "password" );
        if( password != null && !password.isEmpty() ) {
            properties.put( "password", Encryption.encodePassword( password ) );
        }
    }
}

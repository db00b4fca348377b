// Stand-in for the plugin host's API: the drive's messages.
package com.inet.drive.api;

import com.inet.classloader.I18nMessages;

public class DriveUtils {

    public static final I18nMessages MSG = new I18nMessages( "com.inet.drive.api.i18n.DriveMessages", DriveUtils.class );
}

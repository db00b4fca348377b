package com.inet.ftp.shared;

import com.inet.ftp.shared.FtpDefinition.LogonType;

import java.util.Map;

/**
 * Utility class to parse the settings for FTP login.
 */
public class LoginSettings {

    /**
     * Calculation for FTP Login type.<br>
     * The type can be determined by the old setting "anonymouslogin".<br>
     * The parameter "logintype" has higher priority than the old setting.<br>
     * For SFTP the setting "logintype_secure" is evaluated additionally.
     * 
     * @param connection the connection settings
     * @return {@link LogonType}
     */
    public static LogonType resolveLoginType( Map<String, String> connection )
    {
        LogonType loginType = LogonType.USER_PASSWORD;
        String protocol = getSetting( connection, "protocol", "ftp" );
        String anonymousLoginRaw = connection.get( "anonymouslogin" );
        if( anonymousLoginRaw != null )
        {
            boolean anonymousLogin = Boolean.parseBoolean( anonymousLoginRaw );
            loginType = anonymousLogin ? LogonType.ANONYMOUS : LogonType.USER_PASSWORD;
        }
        loginType = LogonType.valueOf( getSetting( connection, "logintype", loginType.toString() ) );
        switch( protocol )
        {
            case "sftp":
                loginType = LogonType.valueOf( getSetting( connection, "logintype_secure", loginType.toString() ) );
                break;
            case "ftp":
                // ignore
                break;
            default :
                loginType = LogonType.USER_PASSWORD;
                break;
        }
        return loginType;
    }

    /**
     * Read a string value from connection values.
     * 
     * @param connection The connection values
     * @param key the key of the value
     * @param defaultValue The value, if no value is found for the key. Can be null.
     * @return value for key or the default value
     */
    public static String getSetting( Map<String, String> connection, String key, String defaultValue )
    {
        String value = connection.get( key );
        if( value == null || value.trim().isEmpty() )
        {
            value = defaultValue;
        }
        return value;
    }
}

/*
 * Holds compile-time flags and server base URLs for the installer package; the two URL fields are
 * not final and can be reassigned.
 */
package com.solnelio.android.installer;

public class ConfigSetting {
	
	static final String LOGTAG = "SwypeInstaller";
	
	static final int INSTALLER_VERSION = 3;
	
    static final boolean ENABLE_EMULATOR	= false;
    
    static final boolean ENABLE_HTTPS		= true;

    static String SERVER_URL_HTTP = "http://stage-beta.vendor.example/android/installer/";
    
    static String SERVER_URL_HTTPS = "https://beta.vendor.example/android/installer/";    
}

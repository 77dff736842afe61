/*
 * Holds app-wide settings: DBG is true only for the "debug" build type, and the Dropbox access
 * token is kept as a string constant.
 */
package com.bh.android.punchclock;

public class Config {
	///////////////////////////////////////////////////
	// Build Config
	///////////////////////////////////////////////////
	public static final boolean DBG = BuildConfig.BUILD_TYPE.equals("debug");
	
	///////////////////////////////////////////////////
	// App Key
	///////////////////////////////////////////////////
	// Dropbox
	public static final String DROPBOX_ACCESS_TOKEN = "YOUR_DROPBOX_ACCESS_TOKEN";
	
}

/*
 * Per-flavour settings returned as fixed constants, which callers read through static methods
 * without any instance.
 */
package com.cynoria.guru;

/**
 * The build flavour's fixed values, read through static methods.
 */
public class flavour {

	/**
	 * The private constructor stops the class from being instantiated.
	 */
	private flavour() {}
	
	static boolean showsAds() {
		return true;
	}
	
	static boolean promotesWorldEdition() {
		return false;
	}
	
	static double getDefaultLongitude() {
		return -0.0;
	}
	
	static double getDefaultLatitude() {
		return 0.0;
	}
	
	static int getDefaultLocationMode() {
		return 0;
	}
	
	static String getTrackingId() {
		return "UA-00000000-0";
	}

	static String getGlobalDataPath() {
		return "/hyperlocal/global.gz";
	}
	
	static String getDefaultMenuPath() {
		// Null here means this flavour has no default menu path.
		return null;
		}
	
	static String getAdFreePackage() {
		return "none";
		}
	
}

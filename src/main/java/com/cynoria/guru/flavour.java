package com.cynoria.guru;

/**
 * Fixed values read through static methods. No method reads the instance.
 */
public class flavour {

	private static flavour instance = new flavour();

	// The object is created as soon as the class is loaded (early instantiation)
	private flavour() {}
	
	//method to get Instance
	public static flavour getInstance() {
	    return instance;
	}
	
	static boolean isEnabled() {
		return true;
	}
	
	static boolean isDisabled() {
		return false;
	}
	
	static double getNegativeZero() {
		return -0.0;
	}
	
	static double getZero() {
		return 0.0;
	}
	
	static int getZeroCount() {
		return 0;
	}
	
	static String getTrackingId() {
		return "UA-00000000-0";
	}

	static String getGlobalDataPath() {
		return "/hyperlocal/global.gz";
	}
	
	static String getDefaultName() {
		// Callers get null here and must handle it.
		return null;
		}
	
	static String getDefaultSource() {
		return "none";
		}
	
}

/*
 * Holds the base URL that pay, result and failure paths are appended to; the static block replaces
 * the field's first value according to MODE.
 */
package com.mimeren.dpaylib.common;

public class Settings {
	public static String SERVER_URL = "http://10.2.7.100:9010/dpay/main/";
	// selects the server; 2 is production
	private static final int MODE = 2;
	static {
		switch(MODE) {
		case 0:
			SERVER_URL = "http://10.2.7.100:9010/dpay/main/";
			break;
		case 1:
			SERVER_URL = "http://10.2.25.5:8000/dpay/main/";
			break;
		case 2:
			SERVER_URL = "https://pay.example/dpay/main/";
			break;
		case 3:
			SERVER_URL = "http://10.6.7.100:9010/dpay/main/";
			break;
		}
		
	}
}

/*
 * Holds one lazily created instance, built under the class lock with double-checked locking on a
 * volatile field; saveStateAsync has an empty body.
 */
package com.cybelix.game.android.crashreporter;

public class NativeCrashStateHandler {

	private static final String TAG = "NativeCrashStateHandler";

	private static volatile NativeCrashStateHandler sInstance;
	public static NativeCrashStateHandler getInstance() {
		if (sInstance == null) {
			synchronized (NativeCrashStateHandler.class) {
				if (sInstance == null) {
					sInstance = new NativeCrashStateHandler();
				}
			}
		}
		return sInstance;
	}

	private NativeCrashStateHandler() {
	}
	
	public void saveStateAsync() {
	}

}

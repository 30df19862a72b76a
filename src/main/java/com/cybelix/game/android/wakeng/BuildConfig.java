package com.cybelix.game.android.wakeng;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

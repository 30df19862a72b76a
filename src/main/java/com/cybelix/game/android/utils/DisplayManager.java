package com.cybelix.game.android.utils;

import android.content.res.Resources;

public class DisplayManager {

    /** Density-independent pixels to pixels of the default display, rounded. */
    public static int dipToPixel(int dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}

package com.cybelix.game.android.utils;

import android.content.Context;

import com.cybelix.game.android.app.AppUtils;

public class LinkUtils {

    /** Opens the url in a browser; outside an Activity the browser starts in a new task. */
    public static void openUrl(Context context, String url) {
        AppUtils.openBrowser(context, url);
    }
}

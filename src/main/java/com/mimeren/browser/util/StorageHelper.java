package com.mimeren.browser.util;

import android.os.Environment;

public class StorageHelper {

    /** State of the primary external storage, one of the Environment.MEDIA_* values. */
    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }
}

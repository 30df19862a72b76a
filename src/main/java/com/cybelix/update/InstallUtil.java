package com.cybelix.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.Log;

import java.io.File;

public class InstallUtil {

    private static final String TAG = "InstallUtil";

    /**
     * Starts InstallActivity for a package file.
     * @param context the context to start from; null means the application context
     * @param noDialog true installs at once, false asks the user first
     */
    public static void install(Context context, String path, boolean noDialog) {
        if (context == null) {
            context = AppContext.getInstance();
        }
        Intent intent = new Intent(context, InstallActivity.class);
        intent.putExtra(InstallActivity.FILENAME, path);
        intent.putExtra(InstallActivity.NO_DIALOG, noDialog);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Hands the package file at path to the system's package installer. */
    public static void install(Context context, String path, String filename) {
        Log.i(TAG, "install " + filename);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

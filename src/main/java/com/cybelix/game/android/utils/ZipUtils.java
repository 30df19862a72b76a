package com.cybelix.game.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    /** Name of the zip entry that holds the report text. */
    private static final String REPORT_ENTRY = "report.txt";

    /**
     * Writes a new zip at zipPath holding each existing file of files (by its file name) and
     * the report text. Failures are logged.
     */
    public static void zip(String zipPath, ArrayList<String> files, String reportText) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile()) {
                    Log.w(TAG, "not zipped, missing: " + path);
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    IOUtilities.copy(in, out);
                } finally {
                    IOUtilities.closeStream(in);
                }
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(REPORT_ENTRY));
            out.write(reportText.getBytes("UTF-8"));
            out.closeEntry();
        } catch (IOException e) {
            Log.e(TAG, "zip " + zipPath + " failed", e);
        } finally {
            IOUtilities.closeStream(out);
        }
    }
}

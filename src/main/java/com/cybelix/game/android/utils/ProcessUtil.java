package com.cybelix.game.android.utils;

import android.os.Process;

import com.cybelix.game.android.crashreporter.ProcFileUtil;

import java.io.File;

public class ProcessUtil {

    /**
     * Kills every other process that runs under this app's uid and whose command name
     * (/proc/&lt;pid&gt;/comm) is the given name.
     */
    public static void killAllProcessWithOurUid(String name) {
        File[] procDirs = new File("/proc").listFiles();
        if (procDirs == null) {
            return;
        }
        int myUid = Process.myUid();
        int myPid = Process.myPid();
        for (File dir : procDirs) {
            int pid;
            try {
                pid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            if (pid != myPid && ProcFileUtil.getUid(dir) == myUid
                    && name.equals(IOUtilities.readFileText(new File(dir, "comm").getPath()).trim())) {
                Process.killProcess(pid);
            }
        }
    }
}

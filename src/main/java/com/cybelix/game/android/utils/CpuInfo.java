package com.cybelix.game.android.utils;

public class CpuInfo {

    private static final String CPU_INFO_FILE = "/proc/cpuinfo";

    private static CpuInfo sInstance;

    public static synchronized CpuInfo getInstance() {
        if (sInstance == null) {
            sInstance = new CpuInfo();
        }
        return sInstance;
    }

    /** The text of /proc/cpuinfo, or "" when it cannot be read. */
    public String readCpuInfo() {
        return IOUtilities.readFileText(CPU_INFO_FILE);
    }
}

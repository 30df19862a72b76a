package com.cybelix.update;

import android.os.Build;

import com.mimeren.browser.update.service.IUpdateServiceConfiguration;

/**
 * The device as the update service sees it; the app supplies the android id hash.
 */
public abstract class DolphinUpdateServiceConfiguration implements IUpdateServiceConfiguration {

    @Override
    public String getOsType() {
        return "android";
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getCpuName() {
        return Build.CPU_ABI;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getRom() {
        return Build.DISPLAY;
    }
}

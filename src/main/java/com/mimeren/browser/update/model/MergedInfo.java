package com.mimeren.browser.update.model;

import java.util.List;

/**
 * The updates one dialog shows; the first one gives the title.
 */
public class MergedInfo {

    private final List<UpdateInfo> mInfos;

    public MergedInfo(List<UpdateInfo> infos) {
        mInfos = infos;
    }

    public boolean isValidInfo() {
        return !mInfos.isEmpty();
    }

    public List<UpdateInfo> getInfos() {
        return mInfos;
    }

    public UpdateInfo getFirstUpdate() {
        return mInfos.isEmpty() ? null : mInfos.get(0);
    }

    public String getTitle() {
        UpdateInfo first = getFirstUpdate();
        return first == null ? null : first.getTitle();
    }

    /** True when any of the updates is forced. */
    public boolean isForceUpdate() {
        for (UpdateInfo info : mInfos) {
            if (info.isForceUpdate()) {
                return true;
            }
        }
        return false;
    }
}

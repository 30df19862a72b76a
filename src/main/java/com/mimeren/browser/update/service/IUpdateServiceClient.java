package com.mimeren.browser.update.service;

import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.UpdateInfo;

import java.util.List;

/**
 * Asks an update service which of the given apps have updates.
 */
public abstract class IUpdateServiceClient {

    protected final IUpdateServiceConfiguration mConfig;

    public IUpdateServiceClient(IUpdateServiceConfiguration config) {
        mConfig = config;
    }

    public abstract List<UpdateInfo> getUpdateInfo(boolean auto, List<BaseAppInfo> infos)
            throws UpdateServiceException;
}

package com.mimeren.browser.update.service;

/**
 * Describes the device to the update service.
 */
public interface IUpdateServiceConfiguration {

    String getAndroidIdHash();

    String getOsType();

    String getOsVersion();

    String getCpuName();

    String getModel();

    String getRom();
}

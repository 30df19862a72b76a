package com.mimeren.browser.update.model;

/**
 * A button of an update entry: the package it acts on and its action ("download" or "launch").
 */
public class DialogButton {

    private String mPackageName;
    private String mButtonAction;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getButtonAction() {
        return mButtonAction;
    }

    public void setButtonAction(String buttonAction) {
        mButtonAction = buttonAction;
    }
}

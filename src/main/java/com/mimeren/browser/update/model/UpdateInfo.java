/*
 * Holds one update entry and writes it back out as JSON under the key names the service uses. The
 * fields are protected and, apart from the package name, have no setters here, so subclasses or
 * code in this package fill them. The button list is final and handed out live, so callers add
 * buttons to it directly. toJson() reads every field at call time and nests each button as an
 * object with its package name and action.
 */
package com.mimeren.browser.update.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the update service's reply. toJson() writes the keys the service sends, so a saved
 * entry reads back the same.
 */
public class UpdateInfo {

    /**
     * Button objects reuse this key for their own package name, next to KEY_BUTTON_ACTION.
     */
    protected static final String KEY_PACKAGE_NAME = "package_name";
    protected static final String KEY_VERSION_CODE = "version_code";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_CONTENT_TITLE = "content_title";
    protected static final String KEY_CHANGE_LOG = "change_log";
    protected static final String KEY_UPDATE_TIME = "update_time";
    protected static final String KEY_URL = "url";
    protected static final String KEY_HASH_CODE = "hash_code";
    protected static final String KEY_FORCE = "force";
    protected static final String KEY_AUTO = "auto";
    protected static final String KEY_BUTTONS = "buttons";
    protected static final String KEY_BUTTON_ACTION = "action";

    protected String mPackageName;
    /**
     * Left unset, it stays 0 and is written as 0; the two booleans likewise default to false and
     * are always written.
     */
    protected int mVersionCode;
    protected String mType;
    protected String mTitle;
    protected String mContentTitle;
    protected String mChangeLog;
    protected String mUpdateTime;
    protected String mUrl;
    protected String mHashCode;
    protected boolean mForceUpdate;
    protected boolean mAuto;
    protected final List<DialogButton> mButtons = new ArrayList<DialogButton>();

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public String getChangeLog() {
        return mChangeLog;
    }

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getHashCode() {
        return mHashCode;
    }

    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    public boolean isAuto() {
        return mAuto;
    }

    /** The buttons themselves, not a copy. */
    public List<DialogButton> getButtons() {
        return mButtons;
    }

    /** @return the entry as JSON, or null if it can't be written */
    public JSONObject toJson() {
        try {
            // An empty button list still writes "buttons" as [].
            JSONArray buttons = new JSONArray();
            for (DialogButton button : mButtons) {
                buttons.put(new JSONObject()
                        .put(KEY_PACKAGE_NAME, button.getPackageName())
                        .put(KEY_BUTTON_ACTION, button.getButtonAction()));
            }
            // String fields that are null are left out, because org.json's put drops the key for a
            // null value. For example, an entry with only package "a.b", version 3 and one button
            // ("a.b", "launch") gives
            // {"package_name":"a.b","version_code":3,"force":false,"auto":false,"buttons":[{"package_name":"a.b","action":"launch"}]}.
            return new JSONObject()
                    .put(KEY_PACKAGE_NAME, mPackageName)
                    .put(KEY_VERSION_CODE, mVersionCode)
                    .put(KEY_TYPE, mType)
                    .put(KEY_TITLE, mTitle)
                    .put(KEY_CONTENT_TITLE, mContentTitle)
                    .put(KEY_CHANGE_LOG, mChangeLog)
                    .put(KEY_UPDATE_TIME, mUpdateTime)
                    .put(KEY_URL, mUrl)
                    .put(KEY_HASH_CODE, mHashCode)
                    .put(KEY_FORCE, mForceUpdate)
                    .put(KEY_AUTO, mAuto)
                    .put(KEY_BUTTONS, buttons);
        } catch (JSONException e) {
            // One failed put discards the whole object, so callers must handle a null return.
            return null;
        }
    }
}

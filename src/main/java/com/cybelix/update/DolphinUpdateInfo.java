/*
 * Builds UpdateInfo objects from the update service's JSON, filling the base class fields
 * directly. The array form parses each element in order into a new list; the package-private
 * single-object form serves DolphinUpdateManager's saved entry. An element that is not an object
 * or lacks the package name or version code throws JSONException, which aborts the whole array.
 */
package com.cybelix.update;

import com.mimeren.browser.update.model.DialogButton;
import com.mimeren.browser.update.model.UpdateInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An update entry read from the update service's JSON. Package name and version code are
 * required; the other keys may be missing.
 */
public class DolphinUpdateInfo extends UpdateInfo {

    private DolphinUpdateInfo(JSONObject json) throws JSONException {
        mPackageName = json.getString(KEY_PACKAGE_NAME);
        mVersionCode = json.getInt(KEY_VERSION_CODE);
        // The opt calls give an empty string or false for absent keys instead of throwing.
        mType = json.optString(KEY_TYPE);
        mTitle = json.optString(KEY_TITLE);
        mContentTitle = json.optString(KEY_CONTENT_TITLE);
        mChangeLog = json.optString(KEY_CHANGE_LOG);
        mUpdateTime = json.optString(KEY_UPDATE_TIME);
        mUrl = json.optString(KEY_URL);
        mHashCode = json.optString(KEY_HASH_CODE);
        mForceUpdate = json.optBoolean(KEY_FORCE);
        mAuto = json.optBoolean(KEY_AUTO);
        JSONArray buttons = json.optJSONArray(KEY_BUTTONS);
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                // Button items keep only package name and action, empty when absent; a non-object
                // item throws and aborts the whole entry.
                JSONObject item = buttons.getJSONObject(i);
                DialogButton button = new DialogButton();
                button.setPackageName(item.optString(KEY_PACKAGE_NAME));
                button.setButtonAction(item.optString(KEY_BUTTON_ACTION));
                mButtons.add(button);
            }
        }
    }

    /** @return a new list the caller may change */
    public static List<UpdateInfo> fromJson(JSONArray json) throws JSONException {
        List<UpdateInfo> infos = new ArrayList<UpdateInfo>(json.length());
        for (int i = 0; i < json.length(); i++) {
            infos.add(new DolphinUpdateInfo(json.getJSONObject(i)));
        }
        return infos;
    }

    static UpdateInfo fromJson(JSONObject json) throws JSONException {
        return new DolphinUpdateInfo(json);
    }
}

/*
 * Fetches update metadata for a list of installed apps from a fixed HTTPS endpoint and turns the
 * reply into a list of UpdateInfo entries. getUpdateInfo wraps the work in a RequestRunnable
 * passed to request, which converts I/O, argument, JSON and out-of-memory failures into
 * UpdateServiceException. Inside it, the request body is built from the device configuration,
 * posted by requestUri, decoded as a JSON array and parsed. saveUpdateData2File then normalises
 * the dialog buttons and stores any newer build of this app through DolphinUpdateManager. Finally
 * the entry for this app's own package is moved to the front of the returned list.
 */
package com.cybelix.update;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.browser.Network.HttpRequester;
import com.mimeren.browser.Network.HttpUtils;
import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.DialogButton;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.update.model.UpdateServiceUrlBuilder;
import com.mimeren.browser.update.service.IUpdateServiceClient;
import com.mimeren.browser.update.service.IUpdateServiceConfiguration;
import com.mimeren.browser.update.service.UpdateServiceException;
import com.mimeren.browser.util.TraceLog;
import com.cybelix.game.android.AppUtil;
import com.cybelix.game.android.Configuration;
import com.cybelix.game.android.utils.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DolphinUpdateServiceClient extends IUpdateServiceClient {

    public static interface UpdateServiceListener {
        public void onStatusChanged(int status);
    }

    /**
     * Status codes carried by UpdateServiceException; requestUri raises STATUS_NO_UPDATE for HTTP
     * 304 and STATUS_ERROR for any other non-200 reply.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_NO_UPDATE = 3;

    private static final String TAG = "UpdateServiceClient";

    public DolphinUpdateServiceClient(IUpdateServiceConfiguration config) {
        super(config);
    }

    /**
     * Casts the configuration given to the constructor, so it throws ClassCastException unless
     * that object is a DolphinUpdateServiceConfiguration.
     */
    public DolphinUpdateServiceConfiguration getConfiguration() {
        return (DolphinUpdateServiceConfiguration) mConfig;
    }

    @Override
    public List<UpdateInfo> getUpdateInfo(final boolean auto, final List<BaseAppInfo> infos)
            throws UpdateServiceException {
        return request(new RequestRunnable<List<UpdateInfo>>() {
            @Override
            public List<UpdateInfo> run() throws IllegalArgumentException, IOException,
                    JSONException, UpdateServiceException {
                String url = getRequestUrl();
                String requestBody = buildUpdateRequestBody(infos, auto);
                Log.d(TAG, "request url:" + url);
                Log.d(TAG, "request body:" + requestBody);
                HttpEntity responseEntity = requestUri(url, requestBody);
                JSONArray contents = HttpUtils.decodeEntityAsJSONArray(responseEntity);
                Log.d(TAG, "response json: " + contents);
                
                // The order matters: saveUpdateData2File rewrites button lists and package names
                // in place before the reorder, so the returned list reflects those edits.
                List<UpdateInfo> updates = DolphinUpdateInfo.fromJson(contents);
                saveUpdateData2File(updates);
                return ensureBrowserUpdateAtFirstPos(updates);
            }

            private String getRequestUrl() {
                return "https://update.example/api/4/updateservice.json";
            }
        });
    }

    /**
     * Reads the screen size from system resources rather than an activity context and combines it
     * with the device fields from mConfig. It returns the JSON as a URL-encoded string, which
     * requestUri sends as the request body.
     */
    private String buildUpdateRequestBody(List<BaseAppInfo> infos, boolean auto) throws JSONException {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        UpdateServiceUrlBuilder urlBuilder = new UpdateServiceUrlBuilder(infos, 
                mConfig.getAndroidIdHash(), mConfig.getOsType(), mConfig.getOsVersion(), dm.widthPixels, dm.heightPixels,
                mConfig.getCpuName(), mConfig.getModel(), mConfig.getRom());
        urlBuilder.setAuto(auto);
        JSONObject content = urlBuilder.toJsonObject();
        Log.d(TAG, "request json: " + content.toString());
        return URLEncoder.encode(content.toString());
    }

    /**
     * Moves only the first entry whose package matches this app to index 0 by swapping, so the
     * rest keep their places; for example [A, B, app, C] becomes [app, B, A, C]. The list is
     * changed in place and returned; with no match it comes back unchanged.
     */
    private List<UpdateInfo> ensureBrowserUpdateAtFirstPos(List<UpdateInfo> updates) {
        String browserPackage = Configuration.getInstance().getPackageName();
        int size = updates.size();
        for (int index = 0; index < size; index++) {
            UpdateInfo updateInfo = updates.get(index);
            if (browserPackage.equals(updateInfo.getPackageName())) {
                if (index != 0) {
                    UpdateInfo first = updates.get(0);
                    updates.set(0, updateInfo);
                    updates.set(index, first);
                }
                
                break;
            }
        }

        return updates;
    }

    /**
     * Fills an empty button package with the entry's own package. If any button names a different
     * package, the entry is treated as an update for another app: its buttons shrink to the last
     * such button and its package becomes that button's. Example: entry P with buttons [empty, Q,
     * R] ends as entry R with buttons [R].
     */
    private boolean isOtherUpdate(UpdateInfo updateInfo) {
        boolean isOtherUpdate = false;
        List<DialogButton> buttons = updateInfo.getButtons();
        DialogButton valiedButton = null;
        for (DialogButton button : buttons) {
            if (TextUtils.isEmpty(button.getPackageName())) {
                button.setPackageName(updateInfo.getPackageName());
            } else if (!TextUtils.equals(button.getPackageName(), updateInfo.getPackageName())) {
                isOtherUpdate = true;
                valiedButton = button;
            }
        }

        if (isOtherUpdate) {
            buttons.clear();
            buttons.add(valiedButton);
            updateInfo.setPackageName(valiedButton.getPackageName());
        }

        return isOtherUpdate;
    }

    /**
     * Adjusts actions to what is installed: a launch button for a missing app becomes download. A
     * download button for an installed app is dropped when the entry is automatic and otherwise
     * turned into launch.
     */
    private void checkOtherUpdate(UpdateInfo updateInfo) {
        List<DialogButton> buttons = updateInfo.getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            DialogButton button = buttons.get(i);
            String buttonAction = button.getButtonAction();
            if (TextUtils.equals(buttonAction, "launch")) {
                if (!AppUtil.isAppInstalled(button.getPackageName())) {
                    button.setButtonAction("download");
                }
            } else if (TextUtils.equals(buttonAction, "download")) {
                if (AppUtil.isAppInstalled(button.getPackageName())) {
                    if (updateInfo.isAuto()) {
                        // if auto download and app existed, remove it.
                        buttons.remove(button);
                        // Steps back so the element shifted into slot i by the removal is not
                        // skipped.
                        i--;
                    } else {
                        // set to launch button.
                        button.setButtonAction("launch");
                    }
                }
            }
        }
    }

    private void checkUpdateInfo(List<UpdateInfo> updateInfos) {
        for (UpdateInfo updateInfo : updateInfos) {
            if (isOtherUpdate(updateInfo)) {
                checkOtherUpdate(updateInfo);
            }
        }
    }

    /**
     * Does nothing for a null or empty list. After checkUpdateInfo, each entry for this app's
     * package whose version code exceeds the installed one has its JSON and hash saved and an
     * event tracked. Entries redirected to another package by isOtherUpdate no longer match here.
     */
    private void saveUpdateData2File(List<UpdateInfo> updateInfo) {
        if (updateInfo == null || updateInfo.isEmpty()) {
            return;
        }
        
        checkUpdateInfo(updateInfo);
        
        String browserPackageName = Configuration.getInstance().getPackageName();
        int browserVersionCode = Configuration.getInstance().getVersionCode();
        for (UpdateInfo item : updateInfo) {
            String packageName = item.getPackageName();
            if (TextUtils.equals(packageName, browserPackageName)
                    && item.getVersionCode() > browserVersionCode) {
                JSONObject jsonObject = item.toJson();
                if (jsonObject != null) {
                    DolphinUpdateManager.getInstance().saveBrowserUpdateDataToFile(jsonObject.toString());
                    DolphinUpdateManager.getInstance().saveBrowserLatestHashCode(item.getHashCode());
                }
                BelugaTracker.trackEvent("update_management", "update_apptype", "update_apptype_game");
            }
        }
    }

    /**
     * Sends the body as a StringEntity, or with no entity when it is null or empty, with SSL
     * certificate checking on, and times the call with TraceLog.
     */
    private HttpEntity requestUri(String url, String requestBody)
            throws IOException, UpdateServiceException {
        StringEntity entity = null;
        if (!TextUtils.isEmpty(requestBody)) {
            entity = new StringEntity(requestBody);
        }
        HttpRequester.Builder builder = new HttpRequester.Builder(url);
        builder.CheckSSLCertificate(true);
        HttpRequester requester = builder
                .Entity(entity).build();
        
        TraceLog log = TraceLog.start(String.format("Request URL: %s.", url));
        HttpUtils.HttpRequestResult result = requester.request(true);
        int statusCode = result.status.getStatusCode();
        log.end();
        
        // A 304 means nothing new and any other non-200 is a failure; both surface as
        // UpdateServiceException with the matching status instead of returning an entity.
        if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
            throw new UpdateServiceException(STATUS_NO_UPDATE);
        } else if (statusCode != HttpStatus.SC_OK) {
            throw new UpdateServiceException(STATUS_ERROR);
        }
        
        Log.d(TAG, "Url %s request success. ", url);
        
        return result.entity;
    }

    private interface RequestRunnable<T> {
        public T run() throws IllegalArgumentException, IOException, JSONException,
                UpdateServiceException;
    }

    /**
     * An UpdateServiceException thrown by the runnable passes through unchanged. The other listed
     * exceptions and OutOfMemoryError are wrapped, and unlisted runtime exceptions propagate as
     * they are.
     */
    public <T> T request(RequestRunnable<T> r) throws UpdateServiceException {
        try {
            return r.run();
        } catch (IllegalArgumentException e) {
            throw new UpdateServiceException(e);
        } catch (IOException e) {
            throw new UpdateServiceException(e);
        } catch (JSONException e) {
            throw new UpdateServiceException(e);
        } catch (OutOfMemoryError e) {
            throw new UpdateServiceException(e);
        }
    }
}

/*
 * Builds the update prompt dialog from a MergedInfo whose first entry must be of type dolphin.
 * create returns null when the info is missing or invalid, when canShowDialog rejects the first
 * update, or for any other type. The dialog lists each entry's title, time and changelog. Both
 * buttons share ButtonClickEvent, which records the first update's hash under HASH_KEY to suppress
 * repeat prompts. Download is only started for forced updates, and declining a forced update kills
 * the process.
 */
package com.cybelix.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.browser.incremental_update.R;
import com.mimeren.browser.update.model.MergedInfo;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.util.StorageHelper;
import com.cybelix.game.android.ActivityUtils;
import com.cybelix.game.android.utils.Log;

import java.util.List;

public class UpdateDialogBuilder {

    /**
     * Key under which UpdateHelper keeps the hash of the update the user already answered;
     * canShowDialog checks against it.
     */
    private final static String HASH_KEY = "update_dialog_hash";

    private MergedInfo mInfo;
    private Context mContext;

    public UpdateDialogBuilder(Context con, MergedInfo info) {
        this(con, info, true);
    }
    
    public UpdateDialogBuilder(Context con, MergedInfo info, boolean valied) {
        mContext = con;
        mInfo = info;
    }

    public Dialog create() {
        AlertDialog dialog = null;
        if (mInfo != null && mInfo.isValidInfo() && canShowDialog()) {
            AlertDialog.Builder builder = null;

            boolean isDolphinUpdate = false;
            List<UpdateInfo> infos = mInfo.getInfos();
            if (infos != null && infos.size() > 0) {
                isDolphinUpdate = TextUtils.equals(infos.get(0).getType(),
                        "dolphin");
            }

            if (isDolphinUpdate) {
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mInfo.getTitle())
                           .setView(getDialogView())
                           .setCancelable(!mInfo.isForceUpdate());
            } else {
                // assert only fires when assertions are enabled; otherwise the non-dolphin case
                // simply yields null.
                assert (false);
                return null;
            }

            setButton(builder, DialogInterface.BUTTON_POSITIVE);
            setButton(builder, DialogInterface.BUTTON_NEGATIVE);
            
            dialog = builder.create();
        }

        return dialog;
    }

    private class ButtonClickEvent implements DialogInterface.OnClickListener {

        private int mButtonId;

        public ButtonClickEvent(int buttonId) {
            mButtonId = buttonId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every click first records the shown update as answered. The negative path below
            // removes that record again, so only the positive choice keeps it.
            UpdateHelper.saveInvaliedUpdateInfoHash(HASH_KEY, mInfo.getFirstUpdate());
            
            boolean force = mInfo.isForceUpdate();
            if (mButtonId == DialogInterface.BUTTON_POSITIVE) {
                BelugaTracker.trackEvent("update_management", "update_force_action", "download");
                downloadUpdate();
            } else {
                BelugaTracker.trackEvent("update_management", "update_force_action", "cancel");
                UpdateHelper.removeInvaliedUpdateInfoHash(HASH_KEY);
                // For a forced update, declining ends the app: a one-second pause, then the
                // process kills itself.
                if (force) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    Process.killProcess(Process.myPid());
                }
            }
        }

    }

    /**
     * Button ids other than positive and negative are ignored, leaving the builder unchanged.
     */
    private void setButton(AlertDialog.Builder builder, int buttonId) {
        ButtonClickEvent listener = new ButtonClickEvent(buttonId);
        switch (buttonId) {
        case DialogInterface.BUTTON_POSITIVE:
            builder.setPositiveButton(R.string.btn_update_yes, listener);
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            builder.setNegativeButton(R.string.btn_update_no, listener);
            break;
        }
    }

    /**
     * Builds the dialog content view listing the changelog of each update.
     * @return the content view
     */
    private View getDialogView() {
        View scrollView = View.inflate(mContext, R.layout.update_content, null);
        LinearLayout layoutView = (LinearLayout) scrollView.findViewById(R.id.update_contents);
        List<UpdateInfo> infos = mInfo.getInfos();
        // One changelog row is inflated per entry, in list order, into the update_contents
        // container.
        for (int i = 0; i < infos.size(); i++) {
            UpdateInfo info = infos.get(i);
            View view = View.inflate(mContext, R.layout.changelog, null);
            TextView title = (TextView) view.findViewById(R.id.update_title);
            TextView time = (TextView) view.findViewById(R.id.update_time);
            TextView changelog = (TextView) view.findViewById(R.id.change_log);

            title.setText(info.getContentTitle());
            time.setText(info.getUpdateTime() + " ");
            changelog.setText(info.getChangeLog());
            title.setTextColor(Color.parseColor("#ff616161"));
            time.setTextColor(Color.parseColor("#ff616161"));
            changelog.setTextColor(Color.parseColor("#ff404040"));
            layoutView.addView(view);
        }
        return scrollView;
    }

    private void downloadUpdate() {
        // Non-forced updates get no action here, so for them the positive button only tracks the
        // click and saves the hash.
        if (mInfo.isForceUpdate()) {
            // 1. if no sdcard, open the url in a browser
            if (StorageHelper.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                DolphinUpdateManager updateManager = DolphinUpdateManager.getInstance();

                // 2. save to file
                UpdateInfo updateInfo = updateManager.getBrowserUpdateInfo();
                // Nothing is saved or downloaded when the manager has no browser update info
                // stored.
                if (updateInfo != null) {
                    updateManager.saveBrowserUpdateDataToFile(updateInfo.toJson().toString());
                    // 3. if auto, add download
                    if (updateInfo.isAuto()) {
                        // Automatic download is started only for auto entries, passing the
                        // manager's apply-error hash code.
                        updateManager.autoDownloadUpdate(updateInfo, 
                                updateManager.getBrowserApplyErrorHashCode());
                    }
                }
            } else {
                Log.e("no sdcard.");
                // Without mounted external storage, the first update's URL is opened in a
                // browsable activity instead.
                openUrlByBrowser(mInfo.getFirstUpdate().getUrl());
            }
        }
    }

    private void openUrlByBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityUtils.startActivity(mContext, intent);
    }
    
    /**
     * Forced updates always pass; others defer to UpdateHelper's check of the first update against
     * the hash stored under HASH_KEY. getFirstUpdate must be non-null here.
     */
    private boolean canShowDialog() {
        UpdateInfo updateInfo = mInfo.getFirstUpdate();
        return updateInfo.isForceUpdate() || UpdateHelper.isUpdateInfoValied(HASH_KEY, updateInfo);
    }
}

package com.cybelix.game.android.app;

import android.text.TextUtils;

import com.cybelix.game.android.utils.Log;
import com.mimeren.browser.activation.ActivationManager;

/**
 * Answers the activation service for this game. A successful activation is remembered, so it
 * runs once per install.
 */
public class GameActivationListener implements ActivationManager.ActivationListener {

    private static final String TAG = "GameActivation";

    private static final String KEY_ACTIVATED = "activation_done";

    private static GameActivationListener sInstance;

    private String mChannelPrefix;

    public static synchronized GameActivationListener getInstance() {
        if (sInstance == null) {
            sInstance = new GameActivationListener();
        }
        return sInstance;
    }

    private GameActivationListener() {
    }

    /**
     * @param prefix put before the channel id in the reported channel name; null or empty for
     *            none
     */
    public void setActivationChannelPrefix(String prefix) {
        mChannelPrefix = prefix;
    }

    public boolean shouldSkipActivation() {
        return AppConfig.getInstance().getValue(KEY_ACTIVATED, false);
    }

    @Override
    public String getActivationChannel(String channelId) {
        return TextUtils.isEmpty(mChannelPrefix) ? channelId : mChannelPrefix + channelId;
    }

    @Override
    public void onActivationFinished(boolean activated) {
        Log.i(TAG, "activation finished, activated: " + activated);
        if (activated) {
            AppConfig.getInstance().setValue(KEY_ACTIVATED, true);
        }
    }
}

/*
 * Reads app settings from asset property files and derives from them server, payment, push and
 * channel values and download URIs. The shared instance is created lazily, and its constructor
 * loads the properties and parses the download server URI that both URI builders extend. The
 * channel id is resolved once per process from the AppConfig preferences or, failing that, from
 * the ChannelId asset, so AppConfig.init must come before getChannelId.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.Properties;
import com.cybelix.game.android.utils.StringUtils;

import java.io.File;

public class CommonSettings {

    /**
     * Preference key under which the resolved channel id is stored in AppConfig.
     */
    private static final String kChannelIdKey = "app_channel_id_key";

    private static CommonSettings sInstance;

    protected final Properties mProperties;

    protected String mChannelId;

    protected String mGameServerAddress;

    protected int mGameServerPort;

    protected Uri mCommonServerAddress;

    protected Uri mDownloadServerUri;

    protected boolean mShowFPS;

    /**
     * Creates the instance on first call without locking. The cast to T is unchecked, so T must
     * match the runtime type or the caller fails with ClassCastException on assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CommonSettings> T getSharedInstance() {
        if (sInstance == null) {
            sInstance = new CommonSettings();
        }

        return (T)sInstance;
    }

    protected CommonSettings() {
        // loadSettings is called from the constructor, so an override runs before any subclass
        // field initialisers have run.
        mProperties = loadSettings();
        mDownloadServerUri = Uri.parse(mProperties.getString("download_server"));
    }

    /**
     * Loads both assets into a single Properties object.
     */
    protected Properties loadSettings() {
        Properties settings = new Properties();

        settings.loadAssets(AppContext.getInstance(),
                "common.properties",
                "game.properties"
        );

        return settings;
    }

    public String getPaymentCallBackServer() {
        return mProperties.getString("payment_callback_server");
    }

    public String getPaymentNotifyServer() {
        return mProperties.getString("payment_notify_server");
    }

    public String getGameId() {
        return mProperties.getString("game_id");
    }

    public String getPaymentNotifyAppId() {
        return mProperties.getString("payment_notify_id");
    }

    public int getPaymentAPIVersion() {
        return mProperties.getInt("payment_api_version", 1);
    }

    public String getDPayDevId() {
        return mProperties.getString("dpay_dev_id");
    }

    public String getDPayAppId() {
        return mProperties.getString("dpay_app_id");
    }

    public int getPaymentNeedInitProvider() {
        return mProperties.getInt("payment_init_provider", 0);
    }

    public int getPaymentLoginProvider() {
        return mProperties.getInt("payment_login_provider", 0);
    }

    /**
     * The default is used when the key is absent: "6|7|16" here, "1" for the third-party providers
     * and an empty string for the third-party params.
     */
    public String getPaymentSMSProviders() {
        return mProperties.getString("payment_sms_provider", "6|7|16");
    }

    public String getPaymentThirdProviders() {
        return mProperties.getString("payment_third_provider", "1");
    }

    public String getPaymentThirdParams() {
        return mProperties.getString("payment_third_params", "");
    }

    public String getDPayNotifyAppId() {
        return mProperties.getString("dpay_notify_id");
    }

    @Deprecated
    public String getBelugaAppId() {
        return mProperties.getProperty("beluga_app_id");
    }

    public Uri getDownloadServerAddress() {
        return mDownloadServerUri;
    }

    public String getPushNotificationUrl() {
        return mProperties.getString("pushnotification_server");
    }

    public String getPushNotificationAppId() {
        return mProperties.getProperty("pushnotification_app_id");
    }

    public int getPushCheckingInterval() {
        // The default is 4 * 3600 * 1000 = 14,400,000 ms, which is four hours.
        return mProperties.getInt("pushnotification_check_interval", 4 * 3600 * 1000);
    }

    public int getPushAlarmHour() {
        return mProperties.getInt("pushnotification_alarm_hour", 4);
    }

    public String getPushIcon() {
        return mProperties.getProperty("pushnotification_icon");
    }

    public String getOpenMarketUpdateUrl() {
        return mProperties.getProperty("openmarket_update_url");
    }

    public String getPushStartActivityName() {
        return mProperties.getProperty("push_start_activity");
    }

    public String getBoardServiceUrl() {
        return mProperties.getProperty("board_service_url");
    }

    public String getActivationPrefix() {
        return mProperties.getProperty("activation_prefix");
    }

    /**
     * Appends the game id and channel id as path segments, with p=android and car=<operator> as
     * query parameters; v is added only for a non-empty version. With game id g1, channel c2 and
     * version 1.2, the path ends in /g1/c2 and the query is p=android&car=...&v=1.2.
     */
    public Uri getPackageDownloadUri(String clientVersion) {
        Uri.Builder builder = mDownloadServerUri.buildUpon()
                .appendPath(getGameId())
                .appendPath(getChannelId())
                .appendQueryParameter("p", "android")
                .appendQueryParameter("car", AppUtils.getOperatorName());

        if (!TextUtils.isEmpty(clientVersion)) {
            builder.appendQueryParameter("v", clientVersion);
        }

        return builder.build();
    }

    /**
     * The path ends with the game id and "res", and v is appended whatever the version is.
     */
    public Uri getResourceDownloadUri(String resourceVersion) {
        return mDownloadServerUri.buildUpon()
                .appendPath(getGameId())
                .appendPath("res")
                .appendQueryParameter("p", "android")
                .appendQueryParameter("v", resourceVersion)
                .build();
    }

    /**
     * Reads the ChannelId asset on every call, bypassing the cached and stored value that
     * getChannelId uses.
     */
    public String getApkChannelId() {
        return StringUtils.loadFromAssets(AppContext.getInstance(), "ChannelId").trim();
    }

    /**
     * Checks the field first, then the AppConfig preference, then the asset, and stores the asset
     * value once it is read. A stored non-empty id is used on later launches instead of the asset.
     */
    public String getChannelId() {
        if (mChannelId == null) {
            mChannelId = AppConfig.getInstance().getValue(kChannelIdKey, "");
            if (TextUtils.isEmpty(mChannelId)) {
                mChannelId = StringUtils.loadFromAssets(AppContext.getInstance(), "ChannelId").trim();
                AppConfig.getInstance().setValue(kChannelIdKey, mChannelId);
            }
        }

        return mChannelId;
    }

    /**
     * getExternalCacheDir returns null when external storage is unavailable, so the internal files
     * directory is used instead.
     */
    public File getDownloadDir(Context context) {
        File downloadDir = context.getExternalCacheDir();
        if (downloadDir == null) {
            downloadDir = context.getFilesDir();
        }

        return downloadDir;
    }

    /**
     * mShowFPS is never assigned in this class, so this returns false unless a subclass sets it.
     */
    public boolean showFPS() {
        return mShowFPS;
    }

    public int getGameServerPort() {
        return mProperties.getInt("game.port", 0);
    }

    public String getGameServerAddress() {
        return mProperties.getString("game.server");
    }

    public String getShopItemFilter() {
        return mProperties.getString("shop_item_filter");
    }

}

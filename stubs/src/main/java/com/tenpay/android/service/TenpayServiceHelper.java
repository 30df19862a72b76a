// Stand-in for the Tenpay app's pay service: installed only if that app is, and answers every payment as unpaid.
package com.tenpay.android.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.cybelix.game.android.utils.Log;

import java.util.HashMap;

public class TenpayServiceHelper {
    private static final String TAG = "TenpayServiceHelper";
    private static final String SERVICE_PACKAGE = "com.tenpay.android.service";
    /** Tenpay.java takes statusCode "0" as paid. */
    private static final String UNPAID_RESULT =
            "{\"statusCode\":\"-1\",\"info\":\"not paid\",\"result\":\"\"}";

    private final Context mContext;
    private boolean mLogEnabled;

    public TenpayServiceHelper(Context context) {
        mContext = context;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public boolean isTenpayServiceInstalled(int minVersion) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return info.versionCode >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void pay(HashMap<String, String> payInfo, Handler handler, int what) {
        if (mLogEnabled) {
            Log.d(TAG, "pay token %s: not paid", payInfo.get("token_id"));
        }
        handler.obtainMessage(what, UNPAID_RESULT).sendToTarget();
    }
}

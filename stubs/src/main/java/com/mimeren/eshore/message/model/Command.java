// Stand-in for the push service client's click command: hands the command to the app's PushCommandReceiver.
package com.mimeren.eshore.message.model;

import android.content.Context;
import android.content.Intent;

import com.cybelix.game.android.utils.Log;

import org.json.JSONObject;

import java.util.Iterator;

public class Command {

    private static final String TAG = "Command";
    private static final String ACTION_APPPAGE_URL = "com.mimeren.eshore.action.apppage.url";

    private final String mAction;
    private final JSONObject mClickValue;
    private int mMessageId;

    private Command(String action, JSONObject clickValue) {
        mAction = action;
        mClickValue = clickValue;
    }

    /** clickValue may be null: the command then carries no extras. */
    public static Command parse(String action, JSONObject clickValue) {
        return new Command(action, clickValue);
    }

    public void setMessageId(int messageId) {
        mMessageId = messageId;
    }

    /** Broadcasts the command to this app only, each click value field as a string extra. */
    public void execute(Context context) {
        Intent intent = new Intent(ACTION_APPPAGE_URL);
        intent.setPackage(context.getPackageName());
        if (mClickValue != null) {
            Iterator<String> keys = mClickValue.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, mClickValue.optString(key));
            }
        }
        Log.i(TAG, "execute message " + mMessageId + " (" + mAction + "): " + mClickValue);
        context.sendBroadcast(intent);
    }
}

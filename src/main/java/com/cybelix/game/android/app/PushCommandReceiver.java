/*
 * Turns a push broadcast into an in-app action. onReceive starts the activity named in the shared
 * settings, copying every extra of the broadcast and adding a command action marker.
 * handlePushCommand checks for that marker and reads the "apppage_params" extra. It then launches
 * another installed app, passes an action string to native code, or opens the value as a link when
 * a network is up. Each command that gets past both early returns is recorded as a tracking event.
 */
package com.cybelix.game.android.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.belugaboost.wrapper.BelugaTracker;
import com.cybelix.game.android.utils.LinkUtils;
import com.cybelix.game.android.utils.NetworkUtil;

import java.util.HashMap;
import java.util.List;

public class PushCommandReceiver extends BroadcastReceiver {
    //接收到Push命令时发送的消息包括两部分：
    //1.一个action标志
    //2.添加到扩展字段中的命令信息
    public final static String EXTRA_COMMAND_ACTION = "command_action";

    private final static String PackageName_Key = "pn";
    private final static String TAG = "pushReceiver";
    private final static String Track_push_category = "push_command";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception while building or starting the intent is printed and swallowed, so the
        // receiver never throws.
        try {
            Log.i(TAG, "push receiver start!");
            //收到push消息时都拉起app的主页面并进行跳转
            Intent intent_toPage = new Intent();
            String className = CommonSettings.getSharedInstance().getPushStartActivityName();
            intent_toPage.setClassName(context, className);
            intent_toPage.putExtras(intent.getExtras());
            // This marker is exactly the value handlePushCommand tests for, so an intent built
            // here passes its first check.
            intent_toPage.putExtra(EXTRA_COMMAND_ACTION, "com.mimeren.eshore.action.apppage.url");

            // A BroadcastReceiver context is not an Activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            intent_toPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent_toPage);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * 解析URL中的参数键值对，参数之间用"&"连接，参数X和值Y用"="连接，即参数在URL中的格式为：X=Y
     */
    private static HashMap<String, String> parseUrlKeyValues(String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            // 如果url中包含"?"，则从"?"处截取
            String[] urlParameter = (url.contains("?") ? url.substring(url.lastIndexOf("?") + 1) : url).split("&");
            for (String parameter : urlParameter) {
                String[] keyValue = parameter.split("=");
                // A pair without "=" leaves keyValue with one element, so keyValue[1] throws; the
                // catch then stops parsing and the map keeps the pairs already read. A repeated
                // key keeps its last value.
                map.put(keyValue[0], keyValue[1]);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return map;
    }

    /**
     * 判断应用是否为top activity
     */
    public static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested; the result is true when that task exists and its
        // top activity belongs to this app's package.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

        return ((taskInfo.size() > 0) && (packageName.equals(taskInfo.get(0).topActivity.getPackageName())));
    }

    /**
     * 根据Push命令执行动作
     */
    public static void handlePushCommand(Context context, Intent intent) {
        // Intents without the marker set by onReceive, or with a different action value, are
        // ignored.
        if (!intent.hasExtra(EXTRA_COMMAND_ACTION)
                || !intent.getStringExtra(EXTRA_COMMAND_ACTION).equals("com.mimeren.eshore.action.apppage.url")) {
            return;
        }

        String strParams = intent.getStringExtra("apppage_params");
        com.cybelix.game.android.utils.Log.i(TAG, "push command msg:" + strParams);
        if (strParams == null) {
            return;
        }

        if (strParams.startsWith("game://")) {
            strParams = strParams.substring("game://".length());
            try {
                // 判断是否是跳转到第三方应用
                if (strParams.startsWith("callapp?")) {
                    // 第三方应用包名
                    String packageName = parseUrlKeyValues(strParams).get(PackageName_Key);

                    // 创建第三方应用的intent并跳转
                    PackageManager packageManager = context.getPackageManager();
                    // Returns null when the package is not installed or has no launcher activity,
                    // in which case nothing is started.
                    Intent thirdAppIntent = packageManager.getLaunchIntentForPackage(packageName);
                    if (thirdAppIntent != null) {
                        context.startActivity(thirdAppIntent);
                    }
                } else if (strParams.startsWith("action?")) {
                    strParams = strParams.substring("action?".length());
                    ClientBaseNativeLib.onPushSafe(strParams);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {
            // 检测网络连接，没有连接则不打开链接内容
            if (NetworkUtil.isNetworkAvailable(context)) {
                LinkUtils.openUrl(context, strParams);
            } else {
                Toast.makeText(context, "当前无网络连接，无法打开链接内容！", Toast.LENGTH_LONG).show();
            }
        }

        //统计push命令事件
        BelugaTracker.trackEvent(Track_push_category, "open_url", strParams);
    }

}

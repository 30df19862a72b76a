/*
 * Base game activity that registers itself as the shared instance, runs the onCreateInBackground
 * hook on a background task alongside UI-thread setup, and forwards pause and resume to two
 * analytics trackers. The UI-thread setup covers tracking, a screen-on flag, a push start delayed
 * by 2000 ms and an auto-update setup delayed by 3000 ms. It also runs a portrait-picking flow: a
 * camera or gallery request leads to doCrop, which either saves a small square image at once or
 * launches a crop activity, and each result handled in doCrop or onActivityResult ends in
 * doSelectImageCallback. Other activity results, and crop results after their callback, are passed
 * by reflection to registered listener classes until one returns true.
 */
package com.cybelix.game.android.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.browser.util.UninstallWatcher;
import com.mimeren.eshore.ctsdk.CtsdkSetting;
import com.mimeren.eshore.message.PushNotificationManager;
import com.mimeren.eshore.message.model.Command;
import com.cybelix.game.android.message.LocalPushManager;
import com.cybelix.game.android.ui.DialogHost;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;
import com.cybelix.update.DolphinUpdateManager;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivityBase extends Cocos2dxActivity {

    private static final String TAG = GameActivityBase.class.getSimpleName();

    /**
     * Set in onCreate and cleared by the exit thread started in exitGame; static callers read it
     * through getInstance.
     */
    private static GameActivityBase sInstance;
    /**
     * Holds classes, not objects: each must declare a public static onActivityResult(int, int,
     * Intent) returning Boolean, which onActivityResult calls reflectively. The list is created on
     * the first add.
     */
    private static List<Class<?>> sActivityResultListeners;

    private DialogHost mDialogHost;
    private Thread mExitingThread;
    
    /**
     * Output file for the current portrait pick; created by ensureSelectedImagePath and reset to
     * null by doSelectImageCallback, so the next pick gets a new timestamped name.
     */
    private File mSelectedImagePath;

    /**
     * The three request codes tell the capture, gallery and crop results apart in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 0x201;
    private static final int REQUEST_CODE_SELECT_IMAGE = 0x202;
    private static final int REQUEST_CODE_CROP_IMAGE = 0x203;

    private final File TEMP_CAPTURE_CACHE_DIR = new File(
            AppConfig.getInstance().getCachePath("portraits"));
    /**
     * One fixed file that the camera writes into for every capture, so each new capture replaces
     * the previous one.
     */
    private final Uri TEMP_CAPTURE_PATH= 
            Uri.fromFile(TEMP_CAPTURE_CACHE_DIR).buildUpon().appendPath("temp.png").build();

    /**
     * Milliseconds the progress dialog stays up before the crop activity is launched.
     */
    private static final int CROP_DELAY = 500;
    /**
     * An image wider or taller than 256, or not square, is sent to cropping; the crop request also
     * asks for 256x256 output.
     */
    private static final int MAX_PORTRAIT_WIDTH = 256;
    private static final int MAX_PORTRAIT_HEIGHT = 256;
    
    public static GameActivityBase getInstance() {
        return sInstance;
    }
    
    public static void setInstance(GameActivityBase instance) {
        sInstance = instance;
    }

    /**
     * @param listener 监听ActivityOnResult事件
     */
    public static void addActivityResultListener(Class<?> listener) {
        // Adding the same class twice has no effect, so each listener is invoked at most once per
        // result.
        if (sActivityResultListeners == null) {
            sActivityResultListeners = new ArrayList<Class<?>>();
        }
        if (!sActivityResultListeners.contains(listener)) {
            sActivityResultListeners.add(listener);
        }
    }

    /**
     * @param listener 取消监听ActivityResult事件
     */
    public static void removeActivityResultListener(Class<?> listener) {
        // Does nothing if no listener was ever added.
        if (sActivityResultListeners != null) {
            sActivityResultListeners.remove(listener);
        }
    }

    /**
     * Runs the onCreateInBackground hook off the UI thread; it is started before
     * onCreateOnUIThread, so the two can run at the same time.
     */
    class AsyncInitializationTask extends AsyncTask<Void, Void, Void> {

    	@Override
        protected Void doInBackground(Void... params) {
    		onCreateInBackground();
            return null;
        }
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The instance is registered before the background task and UI setup start, so code they
        // reach can already call getInstance.
        setInstance(this);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        new AsyncInitializationTask().execute();
        
        onCreateOnUIThread(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles push commands in intents delivered to an already running activity; the launch
        // intent is handled by the delayed push runnable instead.
        PushCommandReceiver.handlePushCommand(this, intent);
    }

    protected void onCreateOnUIThread(final Context context) {
        mDialogHost = DialogHost.getDialogHost(context);
        // UIThread.init has to run before the runDelayed calls below schedule anything.
        UIThread.init();

        AppConfig conf = AppConfig.getInstance();

        initTrack(context);

        // When push is enabled, the push service start, the pending-dialog check and handling of
        // the launch intent are all deferred by 2000 ms.
        if (conf.getValue(AppConfig.KEY_PUSH_NOTIFICATION_ENABLE, true)) {
            // start push notification service with delay
            UIThread.runDelayed(new Runnable() {

                @Override
                public void run() {
                    PushNotificationManager.start(context, true,
                            null);
                    checkPushDialog(context);
                    PushCommandReceiver.handlePushCommand(context, getIntent());
                }
            }, 2000);
        }
        if (conf.getValue(AppConfig.KEY_KEEP_SCREEN_ON, true)) {
            AppUtils.keepScreenOn(this, true);
        }

        // Update manager setup and the auto-update request run 3000 ms after creation, one second
        // after the push runnable.
        UIThread.runDelayed(new Runnable() {

            @Override
            public void run() {
                GameUpdateConfiguration configuration = new GameUpdateConfiguration();
                DolphinUpdateManager.init(context, configuration);
                DolphinUpdateManager.getInstance().requireAutoUpdate();
            }
        }, 3000);

        String prefix = CommonSettings.getSharedInstance().getActivationPrefix();
        GameActivationListener.getInstance().setActivationChannelPrefix(prefix);
        LocalPushManager.stopLocalPushEx(context);
    }

    /**
     * Empty hook for subclasses; it is called from AsyncInitializationTask on a background thread,
     * so it must not touch views.
     */
    protected void onCreateInBackground() {

    }

    private void initTrack(Context context) {
        BelugaTracker.onCreat(context);
        trackBelugaUpdate(context);
        
        /** Talkingdata初始化设置 */
        TalkingDataGA.sPlatformType = 1;
        TalkingDataGA.DEBUG = false;
    }

    /**
     * Tracks an update event only when the installed version code is higher than the stored one
     * and a stored one exists. Example: stored code 5 named 1.2, installed code 6: the event label
     * is "1.2 (5)", then 6 and the installed name are stored. On a first install the stored code
     * defaults to 0, so no event is sent but the version is still saved; an equal or lower code
     * changes nothing.
     */
    private void trackBelugaUpdate(Context context) {

        int versionCode = AppUtils.getVersionCode(context);
        int lastVersionCode = AppConfig.getInstance().getValue("LAST_VERSION_CODE_KEY", 0);
        if (versionCode > lastVersionCode) {

            String versionName = AppUtils.getVersionName(context);

            if (lastVersionCode > 0) {

                // Falls back to the installed version name if no earlier name was stored.
                String lastVersionName = AppConfig.getInstance().getValue(
                        "LAST_VERSION_NAME_KEY",
                        versionName);

                String version = String.format("%s (%d)", lastVersionName, lastVersionCode);

                String channel = CommonSettings.getSharedInstance().getChannelId();

                // log update event
                BelugaTracker.trackEvent("update", version,
                        channel, 1);
            }

            // update version code when version is alter
            AppConfig.getInstance().setValue("LAST_VERSION_CODE_KEY", versionCode);
            AppConfig.getInstance().setValue("LAST_VERSION_NAME_KEY",
                    versionName
            );
        }
    }

    /**
     * Shows a push dialog saved under pending_notification if the push dialog setting allows it,
     * then removes the saved entry so it is shown once. The stored value is JSON with title and
     * description; the OK button parses click_action and click_value into a Command tagged with
     * the stored message id, which defaults to -2 when absent.
     */
    @SuppressWarnings("deprecation")
    private static void checkPushDialog(final Context context) {
        SharedPreferences preference = context
                .getSharedPreferences("pending_notification", Context.MODE_PRIVATE);
        if (CtsdkSetting.getInstance(context).getAppPushDialogEnabled() && preference.contains("dialog")) {
            final String dialogValue = preference.getString("dialog", null);
            final int messageId = preference.getInt("message_id", -2);
            Log.v(TAG, "checkPushDialog() push dialog found, dialogValue: " + dialogValue);
            try {
                // getIdentifier returns 0 when the named drawable does not exist.
                int iconId = context.getResources().getIdentifier(CommonSettings.getSharedInstance()
                        .getPushIcon(),
                        "drawable", context.getPackageName());
                final JSONObject value = new JSONObject(dialogValue);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setIcon(iconId)
                        .setTitle(value.getString("title"))
                        .setMessage(value.getString("description"))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Command clickCommand = Command.parse(value
                                        .optString("click_action"),
                                        value.optJSONObject("click_value"));
                                clickCommand.setMessageId(messageId);
                                clickCommand.execute(context);
                            }
                        })
                        .create();

                // If the JSON cannot be parsed, no dialog is shown, but the show event is still
                // tracked and the saved entry still removed below.
                dialog.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            BelugaTracker.trackEvent("push", "show", "" + messageId);
            // commit writes synchronously, so the entry is gone before this method returns.
            preference.edit().remove("dialog").remove("message_id").commit();
        } else {
            Log.i("changephone", "call method");
        }
    }

   
    @Override
    protected void onPause() {
    	super.onPause();
        BelugaTracker.onPause(this);
        TalkingDataGA.onPause(this);
    }

    @Override
    protected void onResume() {
    	super.onResume();
        BelugaTracker.onResume(this);
        TalkingDataGA.onResume(this);
    }
    
    /**
     * When a camera app can handle the capture intent, offers a list where item 0 opens the camera
     * and item 1 the gallery chooser; otherwise opens the chooser directly.
     */
    public void showSelectImageDialog() {
        if (hasCamara()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.change_portrait_prompt);
            builder.setItems(R.array.select_image_dialog_items,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                showCamara();
                                break;
                            case 1:
                                showSelectImageChooser();
                                break;
                            }
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(true);
            builder.create().show();
        }
        else {
            showSelectImageChooser();
        }
    }
    
    /**
     * The file name is the current millisecond time as 16 lowercase hex digits, for example 1000
     * ms gives 00000000000003e8.png.
     */
    private void ensureSelectedImagePath() {
        if (mSelectedImagePath == null) {
            mSelectedImagePath = new File(TEMP_CAPTURE_CACHE_DIR,String.format("%016x.png", System.currentTimeMillis()));
        }
    }
    
    /**
     * Asks the package manager for activities matching the same capture intent showCamara sends;
     * true when at least one matches.
     */
    private boolean hasCamara() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_CAPTURE_PATH);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);

        return (result != null && result.size() > 0);
    }

    /**
     * The result comes back under REQUEST_CODE_SELECT_IMAGE, where only the returned data URI is
     * used.
     */
    protected void showSelectImageChooser() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        
        intent.putExtra("return-data", true);

        startActivityForResult(Intent.createChooser(intent,
                getText(R.string.pick_portrait_title)),
                REQUEST_CODE_SELECT_IMAGE);
    }

    /**
     * The camera writes to TEMP_CAPTURE_PATH, and the capture result is then cropped from that
     * file. If no camera activity exists, only a toast is shown and no callback fires.
     */
    protected void showCamara() {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_CAPTURE_PATH);
            
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplication(), R.string.unable_to_use_camara,
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void showToast(CharSequence text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    protected void showToast(int textId) {
        Toast.makeText(getApplicationContext(), textId, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the bitmap as PNG to mSelectedImagePath and returns that path, or null if opening or
     * writing fails; PNG is lossless, so the quality value 0 is ignored.
     */
    private String saveBitmap(final Bitmap bitmap) {
        FileOutputStream os = null;
        ensureSelectedImagePath();
        Log.d(TAG, "saveBitmap(...) to %s", mSelectedImagePath.toString());
        try {
            os = new FileOutputStream(mSelectedImagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
            os.flush();
            return mSelectedImagePath.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Decodes the picked image to learn its size, through a ContentResolver stream for content
     * URIs and as a file path otherwise. Example: 300x300 is over 256 and goes to the crop
     * activity; 200x150 is not square and is cropped too; 200x200 is saved as-is and reported at
     * once. A decode failure shows a toast and reports null.
     */
    private void doCrop(final Uri path) {
        
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDensity = getResources().getDisplayMetrics().densityDpi;
        Bitmap bitmap = null;
        
        // content URI 通过ContentResolver读取
        if (path.getScheme().equalsIgnoreCase("content")) {
            
        	InputStream is = null;
        	
            try {
                is = getContentResolver().openInputStream(path);
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            bitmap = BitmapFactory.decodeFile(path.getPath(), opts);
        }
        
        // The output name is fixed before branching, so a direct save or a later save of the crop
        // result writes to the same file.
        ensureSelectedImagePath();
        
        if (bitmap != null && (opts.outWidth > MAX_PORTRAIT_WIDTH || opts.outHeight > MAX_PORTRAIT_HEIGHT || opts.outWidth != opts.outHeight)) {
            // 如果图像超过指定边长或长宽不等，则需要裁剪
            bitmap.recycle();
            // The decoded bitmap served only to check the size and was recycled; the crop activity
            // reads the image from the URI again. The progress dialog covers the CROP_DELAY wait
            // and is dismissed just before the crop starts.
            mDialogHost.showProgressDialog(R.string.processing);
            // 启动裁剪APP
            UIThread.runDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        mDialogHost.dismissProgressDialog();
                        
                        Intent intent = createCropIntent();
                        intent.setDataAndType(path, "image/*");
                        
                        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
                    }
                    catch(ActivityNotFoundException e) {
                        // With no crop app available, the flow still ends in a callback, carrying
                        // null.
                        showToast(R.string.crop_portrait_failed);
                        doSelectImageCallback(null);
                    }
                }
            }, CROP_DELAY);
        }
        else if (bitmap != null) {
            // 存储成本地文件
            String imagePath = saveBitmap(bitmap);
            
            // 调用成功回调
            doSelectImageCallback(imagePath);
            
            // 回收BITMAP
            bitmap.recycle();
        }
        else {
            // 载入失败，报错及回调
            showToast(R.string.load_portrait_failed);
            doSelectImageCallback(null);
        }
    }

    /**
     * Builds a crop request for a 1:1 result of 256x256, returned inline in the data extra that
     * onActivityResult reads; the caller sets the source URI and type.
     */
    private Intent createCropIntent() {
        ensureSelectedImagePath();
    
        Log.d(TAG, "createCropIntent({output=%s, ...})",
                mSelectedImagePath.toString());
        
        Intent intent = new Intent("com.android.camera.action.CROP");

        // 裁剪图片比例为1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", MAX_PORTRAIT_WIDTH);
        intent.putExtra("outputY", MAX_PORTRAIT_HEIGHT);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);

        return intent;
    }
    
    /**
     * Only a non-empty path is passed to native code; mSelectedImagePath is cleared in every case,
     * so the next pick starts with a fresh file name.
     */
    private void doSelectImageCallback(String path) {
        if (!TextUtils.isEmpty(path)) {
            Log.d(TAG, "doSelectImageCallback(%s)",
                    mSelectedImagePath.toString());
            ClientBaseNativeLib.callbackSelectImageResultSafe(path);
        }
        
        mSelectedImagePath = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        // A successful capture is cropped from the fixed capture file; a cancelled one reports
        // null.
        case REQUEST_CODE_CAPTURE_IMAGE:
            // 拍照返回直接启动裁剪图像
            if (RESULT_OK == resultCode) {
                doCrop(TEMP_CAPTURE_PATH);
            } else {
                doSelectImageCallback(null);
            }
            break;
            
        case REQUEST_CODE_SELECT_IMAGE:
            // A returned image URI is passed to doCrop whatever the result code.
            if (data != null && data.getData() != null) {
                doCrop(data.getData());
            } else if (RESULT_OK != requestCode) {
                showToast("选择头像失败");
                doSelectImageCallback(null);
            }
            break;
            
        case REQUEST_CODE_CROP_IMAGE:
            // Records whether a cropped bitmap was found and reported, so the null callback below
            // runs only when it was not.
            boolean callbackCropSuccessfully = false;
            if (RESULT_OK == resultCode && data != null) {
                Log.d(TAG, "onActivityResult(REQUEST_CODE_CROP_IMAGE, RESULT_OK,...) output = %s", 
                        mSelectedImagePath
                        );
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap bitmap = extras.getParcelable("data");
                    if (bitmap != null) {

                        // The flag is set before saving, so only one callback runs even when
                        // saving fails; that callback then carries null.
                        callbackCropSuccessfully = true;
                        String imagePath = saveBitmap(bitmap);
                        bitmap.recycle();

                        doSelectImageCallback(imagePath);
                    }
                }
            }

            if (!callbackCropSuccessfully) {
                doSelectImageCallback(null);
            }
            // falls through to notify plugins as well
        default:
            // broadcast for plugins
            if (sActivityResultListeners != null) {
                // Listeners are called in insertion order and the loop stops at the first one
                // returning true. Any reflective exception ends the whole loop, so later listeners
                // are not called for that result.
                try {
                    for (Class<?> listener : sActivityResultListeners) {
                        Method method = listener.getMethod(
                                "onActivityResult", int.class, int.class, Intent.class);
                        // The target is null, so the listener method must be static.
                        Object ret = method.invoke(null, requestCode, resultCode,
                                data);
                        if ((Boolean) ret) {
                            break;
                        }
                    }
                }
                catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            break;

        }
    }

    /**
     * Builds a GET URL by appending package name, version code, channel, device id, model and
     * install, update and current times as query parameters to urlStr, then registers it with
     * UninstallWatcher and starts watching. A question mark is always appended, so urlStr is
     * expected to have no query; only channel and model are URI-encoded.
     */
    public void uninstallWatcherStart(String urlStr) {
        Context context = AppConfig.getInstance().getAppContext();
        String packageName = context.getPackageName();
        int versionCode = AppUtils.getVersionCode(context);
        String installChannel = CommonSettings.getSharedInstance().getChannelId();
        String deviceId = AppUtils.getDeviceId(context);
        String deviceModel = AppUtils.getDeviceModel();
        long installTime = AppUtils.getFirstInstallTime(context);
        long updateTime = AppUtils.getLastUpdateTime(context);
        long clientTime = System.currentTimeMillis();

        String getURL = String.format("%s?pn=%s&v=%d&s=%s&id=%s&m=%s&it=%d&ut=%d&t=%d", urlStr, packageName,
                versionCode,
                Uri.encode(installChannel),
                deviceId, Uri.encode(deviceModel), installTime, updateTime, clientTime
                );
        UninstallWatcher.getInstance().setUninstallOpenUrl(getURL);
        UninstallWatcher.getInstance().startWatchServerAsync(this);
    }

    /**
     * Runs only on first launch, and the flag is cleared before the broadcast, so the shortcut
     * request is sent at most once; duplicate=false also asks the launcher not to add a second
     * copy.
     */
    public void installShortcut(int iconId, Class<?> cls) {
        if (AppConfig.getInstance().isFirstLaunch()) {
            AppConfig.getInstance().saveFirstLaunch(false);
            
            Intent shortcutIntent = new Intent(getApplicationContext(), cls);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            .putExtra("duplicate", false)
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, getTitle())
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                            iconId));
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Finishes the activity, interrupts any earlier exit thread, then starts a thread that clears
     * the shared instance and its own reference and kills the process. The kill sits in finally
     * and runs only while sInstance is still null.
     */
    public void exitGame() {
        finish();
        
        if (mExitingThread != null) {
            try {
                mExitingThread.interrupt();
            } catch (Exception e) {
            }
        }
        
        Thread exitingThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    Log.i("exitApp");
                    sInstance = null;
                    mExitingThread = null;
                }
                catch (Exception e) {
                    Log.w("exitApp", e);
                }
                finally {
                    if (sInstance == null) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        });
        
        mExitingThread = exitingThread;
        exitingThread.start();
    }
}

/*
 * Covers portrait picking through GameActivityBase. onSelectImageFile shows a camera-or-gallery
 * choice dialog when a camera app exists and otherwise opens a gallery chooser directly. Picks
 * come back through onActivityResult, where the tests use 0x201 for a camera capture, 0x202 for a
 * gallery pick and 0x203 for a crop. A 200-pixel square is saved straight into the portraits cache
 * dir, while a 300-pixel one first goes through a progress dialog and the CROP activity. A saved
 * portrait reaches native code as an event queued on the Cocos2dx GL view, so the tests count
 * mPendingEvents; cancelled picks, unsaveable crops and undecodable files queue nothing.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortraitPickTest {

    private final GameActivityBase mActivity =
            Robolectric.buildActivity(GameActivityBase.class).setup().get();

    private static List<?> pendingGlEvents() {
        // mPendingEvents is private, so reflection reads the list of events waiting for the GL
        // thread.
        return ReflectionHelpers.getField(Cocos2dxGLSurfaceView.getInstance(), "mPendingEvents");
    }

    /** Path handed to the native callback by the last queued GL event. */
    private static String lastCallbackPath() {
        List<?> events = pendingGlEvents();
        // The saved path is read from a field of the most recently queued event.
        return ReflectionHelpers.getField(events.get(events.size() - 1), "val$path");
    }

    /**
     * Writes a blank ARGB_8888 PNG of the given size into the cache dir and returns an intent
     * carrying its file URI as data, the way a gallery result does.
     */
    private Intent pickedImage(int width, int height) throws Exception {
        File file = new File(mActivity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new Intent().setData(Uri.fromFile(file));
    }

    private static void assertSavedPortrait(String path, int size) {
        // A saved portrait must sit directly in the portraits cache path, be a PNG and decode to a
        // square of the expected size.
        assertEquals(AppConfig.getInstance().getCachePath("portraits"), new File(path).getParent());
        assertTrue(path.endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(size, saved.getWidth());
        assertEquals(size, saved.getHeight());
    }

    private void assertGalleryChooserStarted() {
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void choiceDialogWithCameraElseGalleryChooser() throws Exception {
        // The call is made from a thread other than main. The main looper is then idled so any
        // work it posted runs, and with no camera app installed the gallery chooser starts
        // directly.
        Thread glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ClientBaseJavaExports.onSelectImageFile();
            }
        });
        glThread.start();
        glThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertGalleryChooserStarted();

        // Registering an activity for IMAGE_CAPTURE makes a camera available, so the same call now
        // shows a dialog with select_image_dialog_items and starts nothing until an item is
        // chosen.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(camera,
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ClientBaseJavaExports.onSelectImageFile();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertArrayEquals(mActivity.getResources().getStringArray(R.array.select_image_dialog_items),
                shadowOf(dialog).getItems());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Item 1 leads to the same gallery chooser.
        shadowOf(dialog).clickOnItem(1);
        assertGalleryChooserStarted();
    }

    @Test
    public void smallSquareImageIsSavedAndHandedToNative() throws Exception {
        int queued = pendingGlEvents().size();
        // A 200×200 pick is not cropped: exactly one event is queued, and its file is 200 pixels
        // square.
        mActivity.onActivityResult(0x202, Activity.RESULT_OK, pickedImage(200, 200));
        assertEquals(queued + 1, pendingGlEvents().size());
        assertSavedPortrait(lastCallbackPath(), 200);
    }

    @Test
    public void largeImageIsCroppedThenSaved() throws Exception {
        int queued = pendingGlEvents().size();
        Intent picked = pickedImage(300, 300);
        // A 300×300 pick shows a progress dialog. After 500 ms of main-looper time it closes and
        // CROP starts on the picked URI, with nothing queued yet.
        mActivity.onActivityResult(0x202, Activity.RESULT_OK, picked);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(progress.isShowing());
        Intent crop = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked.getData(), crop.getData());
        assertEquals(queued, pendingGlEvents().size());

        // The crop returns its bitmap in the "data" extra, and that 256×256 image is what gets
        // saved and queued.
        Intent cropped = new Intent().putExtra("data",
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        mActivity.onActivityResult(0x203, Activity.RESULT_OK, cropped);
        assertEquals(queued + 1, pendingGlEvents().size());
        assertSavedPortrait(lastCallbackPath(), 256);
    }

    @Test
    public void cancelledOrUnsavedPicksHandOnNothing() throws Exception {
        int queued = pendingGlEvents().size();
        File portraits = new File(AppConfig.getInstance().getCachePath("portraits"));
        // An earlier capture is still in the camera's file when this one is cancelled.
        FileOutputStream out = new FileOutputStream(new File(portraits, "temp.png"));
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A cancelled camera capture and a cancelled gallery pick with an empty intent end in the
        // failure toast, with the stale temp.png present.
        mActivity.onActivityResult(0x201, Activity.RESULT_CANCELED, null);
        mActivity.onActivityResult(0x202, Activity.RESULT_CANCELED, new Intent());
        assertEquals("选择头像失败", ShadowToast.getTextOfLatestToast());

        // The cropped image can't be saved once the cache dir is cleared.
        for (File file : portraits.listFiles()) {
            file.delete();
        }
        // With the portraits dir and its files deleted, the 0x203 bitmap can't be saved, so no
        // event is queued.
        portraits.delete();
        mActivity.onActivityResult(0x203, Activity.RESULT_OK, new Intent().putExtra("data",
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        assertEquals(queued, pendingGlEvents().size());
    }

    @Test
    public void unreadableImageShowsFailureAndHandsOnNothing() throws Exception {
        File file = new File(mActivity.getCacheDir(), "broken.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write("not an image".getBytes("UTF-8"));
        out.close();
        // Without this, Robolectric's BitmapFactory shadow would return a bitmap even for these
        // bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does
        int queued = pendingGlEvents().size();
        mActivity.onActivityResult(0x202, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The decode failure shows load_portrait_failed and queues no event.
        assertEquals(mActivity.getString(R.string.load_portrait_failed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(queued, pendingGlEvents().size());
    }
}

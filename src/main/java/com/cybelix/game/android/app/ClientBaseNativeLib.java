package com.cybelix.game.android.app;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Calls into the game's native code. The native methods must run on the GL thread, so the *Safe
 * methods queue them there.
 */
public class ClientBaseNativeLib {

    /**
     * Hands the path of the saved portrait PNG to the game.
     */
    public static void callbackSelectImageResultSafe(final String path) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                callbackSelectImageResult(path);
            }
        });
    }

    /**
     * Hands the parameters of a push "game://action?..." command to the game.
     */
    public static void onPushSafe(final String params) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onPush(params);
            }
        });
    }

    private native static void callbackSelectImageResult(String path);
    private native static void onPush(String params);
}

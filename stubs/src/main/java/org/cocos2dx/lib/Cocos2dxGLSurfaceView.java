// Stand-in for the cocos2d-x GL view: queued events wait for a GL thread that only the real engine runs.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxGLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance;

    /** Events for the GL thread, in queue order; never run here. */
    private final List<Runnable> mPendingEvents = new ArrayList<Runnable>();

    public static synchronized Cocos2dxGLSurfaceView getInstance() {
        if (sInstance == null) {
            sInstance = new Cocos2dxGLSurfaceView();
        }
        return sInstance;
    }

    public void queueEvent(Runnable event) {
        synchronized (mPendingEvents) {
            mPendingEvents.add(event);
        }
    }
}

// Stand-in for the cocos2d-x engine's activity: a plain Activity (the engine and its native libraries are not built here).
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}

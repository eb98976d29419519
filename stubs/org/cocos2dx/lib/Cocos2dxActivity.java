/*
 * Stand-in for the Cocos2d-x engine's Java activity (org.cocos2dx.lib), which cannot be had here.
 * The engine's GL view and renderer are not rebuilt: init() only records that the engine was set
 * up, and runOnGLThread runs the task on the main looper in place of the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class Cocos2dxActivity extends Activity {
    protected static Context sContext;
    protected Cocos2dxHandler mHandler;

    public void init() {
        Log.i("StandIn", "Cocos2dxActivity.init");
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): init keeps the context, end
 * records that the engine was stopped.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {
    private static Context context;

    public static void init(Context context, Cocos2dxActivity activity) {
        Cocos2dxHelper.context = context;
        Log.i("StandIn", "Cocos2dxHelper.init " + activity.getClass().getSimpleName());
    }

    public static void end() {
        Log.i("StandIn", "Cocos2dxHelper.end");
        context = null;
    }
}

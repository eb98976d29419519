/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): init and end record that the
 * engine was set up and stopped.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {
    public static void init(Context context, Cocos2dxActivity activity) {
        Log.i("StandIn", "Cocos2dxHelper.init " + activity.getClass().getSimpleName());
    }

    public static void end() {
        Log.i("StandIn", "Cocos2dxHelper.end");
    }
}

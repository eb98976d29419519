/*
 * Stand-in for the FGL SDK's receiver hooks (com.sysafen.sdk) that the Nook screens call. No SDK
 * runs behind them: the lifecycle hooks do nothing, the back press is never consumed, and
 * emulateReceive logs the command it gets under the tag "StandIn".
 */
package com.sysafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FGLReceiver {
    public static void onCreate(Activity activity) {}

    public static void onStart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static boolean onBackPressed(Activity activity) {
        return false;
    }

    public static void emulateReceive(Context context, Intent intent) {
        Log.i("StandIn", "FGLReceiver.emulateReceive " + intent.getAction() + " " + intent.getExtras());
    }
}

/* Stand-in for the Facebook SDK's entry point (com.facebook), which cannot be had here. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("StandIn", "FacebookSdk.sdkInitialize " + context.getPackageName());
    }
}

/* Stand-in for the Flurry analytics SDK (com.flurry.android): logs sessions. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        Log.i("StandIn", "FlurryAgent.onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i("StandIn", "FlurryAgent.onEndSession");
    }
}

/* Stand-in for the AppsFlyer analytics SDK (com.appsflyer): logs what it is given. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Unlike the real SDK, this only logs; nothing reaches AppsFlyer.
     */
    public void startTracking(Application application, String devKey) {
        Log.i("StandIn", "AppsFlyerLib.startTracking " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("StandIn", "AppsFlyerLib.trackEvent " + eventName + " " + eventValues);
    }
}

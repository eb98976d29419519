/*
 * Stand-in for the FGL SDK's reward network manager (com.sysafen.sdk.showRewarded) that the Nook
 * screens call: one instance, lifecycle hooks that do nothing, and a back press never consumed.
 */
package com.sysafen.sdk.showRewarded;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public class RewardNetworkManager {
    private static RewardNetworkManager instance;

    public static synchronized RewardNetworkManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new RewardNetworkManager();
        }
        return instance;
    }

    public void onResume(Activity activity) {}

    public void onPause(Activity activity) {}

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {}

    public boolean onBackPressed(Activity activity) {
        return false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}

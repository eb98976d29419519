/*
 * Reads a Unity Ads game id and several flags from the manifest metadata, then initializes Unity
 * Ads only when an id exists and no competing integration is flagged. Once initialized, it shows
 * the "defaultZone" placement as an interstitial and "rewardedVideoZone" as a rewarded video. Both
 * placements report through one MyUnityAdsListener, which forwards lifecycle events to the
 * base-class callbacks and to an optional RewardedListener. The static fields isReady,
 * impressionTracker and adActivity are shared between the show methods and the listener. showAd
 * opens an impression tracker, and the listener clears it on finish or error.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

// this class provides UnityAds
public class AdUnity extends AdShowBase {
    private static final String TAG = "FGLSDK::AdUnity";

    static Boolean isInitialized = false;
    static Boolean isReady = false;
    static ImpressionTracker impressionTracker = null;
    static RewardedListener rewardedListener = null;

    /**
     * Receives the completion result of the rewarded placement, and changes in its availability,
     * from MyUnityAdsListener.
     */
    public interface RewardedListener {
        public void onAdCompleted(boolean completed);
        public void onAdAvailabilityChanged(boolean available);
    }

    public static void init(Context ctxt) {
        Log.d(TAG, "init: "+ctxt.getPackageName());
        try {
            adActivity = (Activity) ctxt;
            if (!isInitialized) {
                String appId = null;
                boolean isDebug = false;
                boolean bHeyzapMediationEnabled = false;
                boolean bSupersonicMediationEnabled = false;

                // The flag is set before any metadata is read, so a failed lookup or a missing id
                // still marks init as done, and it is not retried.
                isInitialized = true;

                try {
                    ApplicationInfo app = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    // The id may be stored as a string or as a number. A numeric manifest value
                    // such as 1234567 makes getString return null, so the getInt branch turns it
                    // into "1234567". A value of 0 leaves appId null.
                    if (app.metaData.containsKey("fgl.unityads.app_id")) {
                        appId = app.metaData.getString("fgl.unityads.app_id");
                        if (appId==null) {
                            int nAppId = app.metaData.getInt("fgl.unityads.app_id", 0);
                            if (nAppId != 0) {
                                appId = Integer.toString(nAppId);
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // Each lookup sits in its own try block, so a failing lookup leaves only its own
                // flag at the default of false.
                try {
                    ApplicationInfo app = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    isDebug = app.metaData.getBoolean("fgl.unityads.debug", false);
                } catch (Exception e) {
                }

                try {
                    ApplicationInfo app = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    bHeyzapMediationEnabled = app.metaData.getBoolean("fgl.heyzap.mediation", false);
                    bSupersonicMediationEnabled = app.metaData.getBoolean("fgl.supersonic.mediation", false);
                } catch (Exception e) {
                }

                boolean bAdApptrMediationEnabled = false;
                try {
                    ApplicationInfo app = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    bAdApptrMediationEnabled = app.metaData.getBoolean("fgl.adapptr.enabled", false);
                } catch (Exception e) {
                }
                
                boolean bGamecardEnabled = false;
                try {
                    ApplicationInfo app = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    // Only the presence of the key matters here; its value is never read.
                    bGamecardEnabled = app.metaData.containsKey("gameCardClientId");
                } catch (Exception e) {
                }

                if (appId != null) {
                    // Any one of the four flags blocks initialization. For example, with
                    // fgl.heyzap.mediation set to true, Unity Ads is never initialized and isReady
                    // stays false even though an id exists.
                    if (!bHeyzapMediationEnabled && !bSupersonicMediationEnabled && !bAdApptrMediationEnabled && !bGamecardEnabled) {
                        Log.d(TAG, "initialize");
                        UnityAds.initialize(adActivity, appId, new MyUnityAdsListener());

                        if (isDebug) {
                            Log.d(TAG, "set debug mode");
                            UnityAds.setDebugMode(true);
                        }

                        Log.d(TAG, "ready");
                        isReady = true;
                    } else {
                        // Only the first matching flag is logged, checked in this order: Heyzap,
                        // AdApptr, Supersonic, Gamecard.
                        if (bHeyzapMediationEnabled)
                            Log.d(TAG, "backing off due to Heyzap mediation");
                        else if(bAdApptrMediationEnabled)
                            Log.d(TAG, "backing off due to AdApptr mediation");
                        else if (bSupersonicMediationEnabled)
                            Log.d(TAG, "backing off due to Supersonic mediation");
                        else if (bGamecardEnabled)
                            Log.d(TAG, "backing off due to Gamecard");
                    }
                } else {
                    Log.d(TAG, "not configured");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception initializing UnityAds: " + e.toString());
            e.printStackTrace();
        }
    }

    public static void setRewardedListener(RewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * Only the stored activity is refreshed here, and only once initialization succeeded, so
     * callbacks after a resume use the current activity.
     */
    public static void onResume(Context ctxt) {
        try {
            if (isReady) {
                Log.d(TAG, "onResume");
                adActivity = (Activity) ctxt;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception initializing UnityAds: " + e.toString());
            e.printStackTrace();
        }
    }

    public static void showAd(Context ctxt) {
        Log.d(TAG, "showAd");

        if (!isInitialized)
            init(ctxt);

        // The impression is opened before the readiness check, so a "Not Loaded" failure is logged
        // against it.
        impressionTracker = AdsorbEvent.logImpression("interstitial", "unity");

        adActivity = (Activity) ctxt;
        // Both checks must pass: this class's own initialization, and the SDK's readiness for the
        // default placement.
        if (isReady && UnityAds.isReady("defaultZone")) {
            Log.d(TAG, "ready, show");

            // Any Throwable from show is caught and only logged, so no adFailed is reported in
            // that case.
            try {
                UnityAds.show(adActivity, "defaultZone");
            } catch (Throwable e) {
                Log.e(TAG, "error in UnityAds.show: " + e.toString(), e);
            }
        } else {
            Log.d(TAG, "ad isn't ready");
            adFailed(adActivity, "unity");
            AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "Not Loaded");
            impressionTracker = null;
        }
    }

    public static boolean showRewardedAd(Context ctxt) {
        boolean rv = false;
        adActivity = (Activity) ctxt;
        // No tracker is opened for rewarded ads. rv is set after the try block, so the method
        // returns true whenever the placement was ready, whether or not show threw.
        if (isReady && UnityAds.isReady("rewardedVideoZone")) {
            try {
                UnityAds.show(adActivity, "rewardedVideoZone");
            } catch (Throwable e) {
                Log.e(TAG, "error in UnityAds.show: " + e.toString(), e);
            }
            rv = true;
        }
        return rv;
    }

    /**
     * One listener serves both placements, so adReceived, adShowing and adSucceeded (adFailed on
     * an error finish) also fire for rewarded ads. onUnityAdsReady can fire once per placement.
     */
    static class MyUnityAdsListener implements IUnityAdsListener {
        /**
         * adReceived fires for whichever placement becomes ready. The rewarded listener is told
         * only when it is the rewarded placement.
         */
        @Override
        public void onUnityAdsReady(String s) {
            Log.d(TAG, "onUnityAdsReady, placement: "+s);
            adReceived(adActivity, "unity");
            if (rewardedListener!=null && "rewardedVideoZone".equals(s))
                rewardedListener.onAdAvailabilityChanged(true);
        }

        @Override
        public void onUnityAdsStart(String s) {
            Log.d(TAG, "onShow, placement: "+s);
            adShowing(adActivity, "unity");
            AdsorbEvent.logEvent(impressionTracker, "ad_display_success");
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            Log.d(TAG, "onUnityAdsFinish, finishState: " + finishState + ", placement: "+s);
            if (rewardedListener!=null && "rewardedVideoZone".equals(s)) {
                // Completion is true only for FinishState.COMPLETED; any other finish state
                // reports false. The rewarded listener hears only of the rewarded placement, and
                // is told before adSucceeded or adFailed runs.
                rewardedListener.onAdCompleted(finishState == UnityAds.FinishState.COMPLETED);
            }
            // Only an ERROR finish counts as a failure; any other finish state reports
            // adSucceeded.
            if (finishState == UnityAds.FinishState.ERROR)
                adFailed(adActivity, "unity");
            else
                adSucceeded(adActivity, "unity");
            // Clearing the tracker means the next showAd opens a new impression, rather than
            // logging against a finished one.
            impressionTracker = null;
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d(TAG, "onUnityAdsError, error: "+unityAdsError+", placement: "+s);
            adFailed(adActivity, "unity");
            // Unlike onUnityAdsReady, this notifies the rewarded listener for an error on any
            // placement, not only the rewarded one.
            if (rewardedListener!=null)
                rewardedListener.onAdAvailabilityChanged(false);
            AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "No fill");
            impressionTracker = null;
        }
    }

}

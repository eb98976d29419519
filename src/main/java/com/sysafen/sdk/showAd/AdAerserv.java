/*
 * Loads an AerServ interstitial using a numeric app id read from the manifest, and shows it once
 * the SDK reports that the ad has preloaded. init, showAd, showRewardedAd and the single event
 * listener share static state. interstitialReady turns true on PRELOAD_READY and false on a
 * failure or finish. After a dismissal, a completion, or a show attempt with nothing loaded, a new
 * preloading interstitial is built on the same listener, so the next ad starts loading. Each
 * showAd opens an impression tracker that later listener events log against and then clear, and
 * every event is also passed on to an optional rewarded listener.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.purchase.PurchaseManager;

import java.util.List;

// this class provides AerServ ads
public class AdAerserv extends AdShowBase {
    private static final String TAG = "FGLSDK::AdAerserv";

    /**
     * isInitialized is set at the end of init even when no app id is found or setup throws, so
     * init's body runs only once per process. isReady turns true only after the first interstitial
     * was built.
     */
    static Boolean isInitialized = false;
    static Boolean isReady = false;

    /**
     * Only the event listener sets this to true, on PRELOAD_READY, so a newly built interstitial
     * counts as not loaded until the SDK says otherwise.
     */
    static boolean interstitialReady = false;
    static ImpressionTracker impressionTracker = null;
    static String appId = null;
    static AerServEventListener listener = null;
    static AerServConfig config = null;
    static AerServInterstitial interstitial = null;
    static AerservRewardedListener rewardedListener = null;

    public static void init(Context ctxt) {
        Log.d(TAG, "init: "+ctxt.getPackageName());
        // The activity is stored on every call, even after initialization, so callbacks report
        // against the most recent activity.
        adActivity = (Activity)ctxt;
        if (!isInitialized) {
            int numAppId = 0;
            try {
                ApplicationInfo app = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                // The default of 0 means a missing key and a value of 0 are treated the same way:
                // "not configured". If the metadata bundle is null, the call throws, the exception
                // is caught, and the id stays 0.
                numAppId = app.metaData.getInt("fgl.aerserv.appId", 0);
            } catch (Exception e) {
            }
            if ((numAppId != 0) && AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.PerkAchievementNetwork")) {
                Log.d(TAG, "disabled due to including Perk that also uses Aerserv");
            }

            if (numAppId != 0) {
                try {
                    appId = Integer.toString(numAppId);
                    // This one listener instance is attached to every config built afterwards,
                    // including the ones built inside its own handler, so rebuilt interstitials
                    // report to the same code.
                    listener = new AerServEventListener() {
                        public void onAerServEvent(AerServEvent event, List<Object> args) {
                            Log.d(TAG, "onAerServEvent: " + event);
                            switch (event) {
                                case PRELOAD_READY:
                                    // the ad has been precached, prior to ad_impressed
                                    interstitialReady = true;
                                    Log.d(TAG, "ad is ready");
                                    adReceived(adActivity, "aerserv");
                                    break;

                                case AD_FAILED:
                                    // the aerserv SDK failed to do something while loading the add
                                    Log.d(TAG, "ad failed");
                                    interstitialReady = false;
                                    adFailed(adActivity, "aerserv");
                                    AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "No fill");
                                    impressionTracker = null;
                                    break;

                                case AD_IMPRESSION:
                                    // ad actually appeared
                                    Log.d(TAG, "ad showing");
                                    adShowing(adActivity, "aerserv");
                                    AdsorbEvent.logEvent(impressionTracker, "ad_display_success");
                                    break;

                                // AD_DISMISSED falls through into AD_COMPLETED, so both finish the
                                // ad the same way. They clear the ready flag and build a fresh
                                // preloading interstitial, which stays unshowable until its own
                                // PRELOAD_READY.
                                case AD_DISMISSED:
                                    // ad was dismissed, so all done
                                case AD_COMPLETED:
                                    // ad was completed, so all done
                                    Log.d(TAG, "ad dismissed");
                                    adSucceeded(adActivity, "aerserv");
                                    impressionTracker = null;
                                    interstitialReady = false;
                                    config = new AerServConfig(adActivity, appId)
                                            .setPreload(true);
                                    config.setEventListener(listener);
                                    interstitial = new AerServInterstitial(config);
                                    break;

                                case AD_CLICKED:
                                    // the ad was clicked
                                    Log.d(TAG, "ad clicked");
                                    adClicked(adActivity, "aerserv");
                                    AdsorbEvent.logEvent(impressionTracker, "ad_click");
                                    // Each click reports a fixed income of 0.01.
                                    PurchaseManager.reportAdIncome(adActivity, 0.01);
                                    break;
                            }
                            // The forward happens after the internal handling and covers every
                            // event, including ones the switch ignores.
                            if (rewardedListener != null)
                                rewardedListener.onAerServEvent(event, args);
                        }
                    };

                    Log.d(TAG, "initialize");
                    config = new AerServConfig(adActivity, appId)
                            .setPreload(true);
                    config.setEventListener(listener);
                    interstitial = new AerServInterstitial(config);

                    // showAd checks isReady before rebuilding an interstitial, because appId and
                    // listener are only valid once this point is reached.
                    isReady = true;
                    Log.d(TAG, "ready");
                } catch (Exception e) {
                    Log.e(TAG, "exception initializing Aerserv:" + e.toString());
                    e.printStackTrace();
                } catch(Error e){
                    Log.e(TAG, "error initializing Aerserv:" + e.toString());
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "not configured");
            }
            isInitialized = true;
        }
    }

    public static void showAd(Context ctxt) {
        Log.d(TAG, "showAd");

        if (!isInitialized)
            init(ctxt);

        // The tracker is created before the readiness check, so a "Not Loaded" failure is still
        // logged against a fresh impression.
        impressionTracker = AdsorbEvent.logImpression("interstitial", "aerserv");

        adActivity = (Activity)ctxt;
        if ((interstitial != null) && interstitialReady) {
            interstitial.show();
        } else {
            Log.d(TAG, "onAdFailedToLoad - Not Loaded");
            adFailed(adActivity, "aerserv");
            AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "Not Loaded");
            impressionTracker = null;

            // When the ad was not loaded, a new preloading interstitial is started, so a later
            // showAd can succeed. This is skipped when init never finished setup.
            if (isReady) {
                config = new AerServConfig(adActivity, appId)
                        .setPreload(true);
                config.setEventListener(listener);
                interstitial = new AerServInterstitial(config);
            }
        }
    }

    public interface AerservRewardedListener {
        public void onAerServEvent(AerServEvent event, List<Object> args);
    }

    public static void setRewardedListener(AerservRewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * Unlike showAd, this does not call init, open a tracker or report adFailed. It returns false
     * when nothing is loaded, and true once show() has been called.
     */
    public static boolean showRewardedAd(Context ctxt) {
        boolean rv = false;
        adActivity = (Activity)ctxt;
        if ((interstitial != null) && interstitialReady) {
            interstitial.show();
            rv = true;
        }
        return rv;
    }
}

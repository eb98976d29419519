/*
 * Stand-in for the FGL ad SDK's connector (com.sysafen.connector), which cannot be had here. No ad
 * network is reached: it keeps the activity and the listener, logs every call with its arguments
 * under the tag "StandIn", and answers on the main looper as a network with fill would: a load
 * gets its kind's Ready callback, a show gets RewardGranted then Dismissed. Its network is of type
 * "video" and draws its own GUI. A test may set hasFill to false (loads answer Unavailable, shows
 * Failed) or providesGUI to false.
 */
package com.sysafen.connector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FGLConnector {
    public static boolean hasFill = true;
    public static boolean providesGUI = true;
    private static Activity activity;
    private static FGLEventListener listener;

    private static void log(String call) {
        Log.i("StandIn", "FGLConnector." + call);
    }

    /** Answers on the main looper: as a network with fill would, or as one without. */
    private static void answer(Runnable withFill, Runnable withoutFill) {
        new Handler(Looper.getMainLooper()).post(hasFill ? withFill : withoutFill);
    }

    public static void initialize(Activity hostActivity) {
        activity = hostActivity;
        log("initialize " + hostActivity.getClass().getSimpleName());
    }

    public static void setListener(FGLEventListener eventListener) {
        listener = eventListener;
        log("setListener");
    }

    public static FGLEventListener getListener() {
        return listener;
    }

    public static String getNeutralAdNetworkType(String category) {
        return "video";
    }

    public static String getSuccessAdNetworkType(String category) {
        return "video";
    }

    public static String getHelperAdNetworkType(String category) {
        return "video";
    }

    public static String getNeutralAdNetworkName(String category) {
        return "standin";
    }

    public static String getSuccessAdNetworkName(String category) {
        return "standin";
    }

    public static String getHelperAdNetworkName(String category) {
        return "standin";
    }

    public static boolean doesSuccessAdProvideGUI(String category) {
        return providesGUI;
    }

    public static boolean doesHelperAdProvideGUI(String category) {
        return providesGUI;
    }

    public static void filterNeutralAds(String category, String network) {
        log("filterNeutralAds " + category + ", " + network);
    }

    public static void filterHelperAds(String category, String network) {
        log("filterHelperAds " + category + ", " + network);
    }

    public static void setSuccessAdsVars(String network, String vars) {
        log("setSuccessAdsVars " + network + ", " + vars);
    }

    public static void setHelperAdsVars(String network, String vars) {
        log("setHelperAdsVars " + network + ", " + vars);
    }

    public static void loadNeutralAd(String title, String text, boolean showPopup) {
        log("loadNeutralAd " + title + " | " + text);
        answer(() -> listener.onNeutralRewardedAdReady("default"), () -> listener.onNeutralRewardedAdUnavailable("default"));
    }

    public static void loadSuccessAd(String title, String text, boolean showPopup) {
        log("loadSuccessAd " + title + " | " + text);
        answer(() -> listener.onSuccessRewardedAdReady("default"), () -> listener.onSuccessRewardedAdUnavailable("default"));
    }

    public static void loadHelperAd(String title, String text, String reward, String button, boolean showPopup) {
        log("loadHelperAd " + title + " | " + text + reward + " | " + button);
        answer(() -> listener.onHelperRewardedAdReady("default"), () -> listener.onHelperRewardedAdUnavailable("default"));
    }

    public static void showNeutralAd(String zone, String category) {
        log("showNeutralAd " + zone + ", " + category);
        answer(() -> {
            listener.onNeutralRewardGranted(category);
            listener.onNeutralRewardedAdDismissed(category);
        }, () -> listener.onNeutralRewardedAdFailed(category));
    }

    public static void showSuccessAd(String zone, String category) {
        log("showSuccessAd " + zone + ", " + category);
        answer(() -> {
            listener.onSuccessRewardGranted(category);
            listener.onSuccessRewardedAdDismissed(category);
        }, () -> listener.onSuccessRewardedAdFailed(category));
    }

    public static void showHelperAd(String zone, String category) {
        log("showHelperAd " + zone + ", " + category);
        answer(() -> {
            listener.onHelperRewardGranted(category);
            listener.onHelperRewardedAdDismissed(category);
        }, () -> listener.onHelperRewardedAdFailed(category));
    }

    public static void showInterstitialAd() {
        log("showInterstitialAd");
        answer(() -> listener.onInterstitialAdDismissed(), () -> listener.onInterstitialAdFailed());
    }

    public static void reportAchievement(String achievement) {
        log("reportAchievement " + achievement);
    }

    public static void reportPurchase(String product, double price) {
        log("reportPurchase " + product + ", " + price);
    }
}

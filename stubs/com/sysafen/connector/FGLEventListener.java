/*
 * Stand-in for the FGL ad SDK's listener interface (com.sysafen.connector), which cannot be had
 * here: the callbacks that MainActivity implements.
 */
package com.sysafen.connector;

/**
 * Callbacks that FGLConnector posts on the main looper: Ready or Unavailable after each load, and
 * Granted then Dismissed, or Failed, after each show.
 */
public interface FGLEventListener {
    void onMultiplayerGameStarted(int gameType);
    void onMultiplayerGameEnded();
    void onInterstitialAdsAvailable();
    void onInterstitialAdDismissed();
    void onInterstitialAdFailed();
    void onNeutralRewardedAdReady(String category);
    void onNeutralRewardedAdUnavailable(String category);
    void onNeutralRewardedAdDismissed(String category);
    void onNeutralRewardedAdFailed(String category);
    void onNeutralRewardGranted(String category);
    void onSuccessRewardedAdReady(String category);
    void onSuccessRewardedAdUnavailable(String category);
    void onSuccessRewardedAdDismissed(String category);
    void onSuccessRewardedAdFailed(String category);
    void onSuccessRewardGranted(String category);
    void onHelperRewardedAdReady(String category);
    void onHelperRewardedAdUnavailable(String category);
    void onHelperRewardedAdDismissed(String category);
    void onHelperRewardedAdFailed(String category);
    void onHelperRewardGranted(String category);
    void onShowMoreGamesDismissed();
    void onVirtualCurrencyGranted(int currencyAmount);
}

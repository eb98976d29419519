/*
 * Static bridge between a game and the Enhance SDK: most public methods forward to
 * co.enhance.Enhance, wrapping its callbacks and enums in the connector's own types. initialize
 * must run first, or runs lazily when getActivity or getHostActivity finds the resumed activity by
 * reflection. It reads a manifest flag, registers a local broadcast receiver for
 * "com.sysafen.ADSORB_EVENT", asks for a state refresh, then initialises Enhance. The receiver
 * updates static showing-flags read by isFullscreenAdShowing, merges app config into m_appConfig
 * and notifies the stored callbacks or native code. Banner rect and refresh commands bypass
 * Enhance and go out as "com.sysafen.INVOKE" broadcasts sent from m_activity.
 */
package com.sysafen.enhance.connector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.enhance.Enhance;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FglEnhance
{
    public static final String INTERSTITIAL_PLACEMENT_LEVEL_COMPLETED = "level_completed";
    public static final String INTERSTITIAL_PLACEMENT_DEFAULT = "default";
    public static final String PLACEMENT_DEFAULT = "default";
    public static final String REWARDED_PLACEMENT_SUCCESS = "success";
    public static final String REWARDED_PLACEMENT_HELPER = "helper";
    public static final String REWARDED_PLACEMENT_NEUTRAL = "neutral";
    static final String TAG = "FglEnhance";
    static final String CONNECTOR_VERSION = "2.5.8";
    /**
     * Accumulates config pairs across every onAppConfigReceived event: later events overwrite
     * matching keys but never remove old ones. It starts as an empty map rather than null, so
     * setAppConfigCallback always calls a new callback at once, possibly with no entries.
     */
    static Map<String, String> m_appConfig = new HashMap<String, String>();
    /**
     * When true, the receiver also reports interstitial completion to native code through
     * fglenhancejni, in addition to the Java callback.
     */
    protected static boolean m_isJNIEnabled = false;
    /**
     * Activity the receiver was registered with. It is the context for LocalBroadcastManager and
     * the sender of INVOKE broadcasts, so banner rect and refresh calls do nothing while it is
     * null, because their exception is swallowed.
     */
    static Activity m_activity;
    static EnhanceEventIntentReceiver m_receiver;
    /**
     * Set by initialize from the "fgl.is_injected" manifest meta-data. It stays false when the
     * key, the meta-data or the lookup is missing.
     */
    static boolean m_isEnhanced;
    static AppConfigCallback m_appConfigCallbacks;
    static InterstitialCallback m_interstitialCallbacks;
    /**
     * These three flags change only when the receiver gets showing or completion events, so they
     * stay false until a receiver is registered.
     */
    static boolean m_isRewardedAdShowing;
    static boolean m_isOfferwallShowing;
    static boolean m_isInterstitialShowing;
    static String m_lastRewardSdkId;

    //--- used to receive messages from the Adsorb SDK
    private static class EnhanceEventIntentReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the intent's "type" extra. Intents with another action, or with no "type",
         * are ignored, and so are unrecognised types.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onReceive " + intent);
            if ((null != intent) && (intent.getAction().equals("com.sysafen.ADSORB_EVENT")))
            {
                try
                {
                    String sEventType = intent.getStringExtra("type");
                    if (null != sEventType)
                    {
                        Log.d(TAG, "received Enhance event: " + sEventType);

                        // The flag is cleared before the callback runs, so a callback that checks
                        // isFullscreenAdShowing already sees the interstitial as closed.
                        if (sEventType.equals("onInterstitialCompleted"))
                        {
                            m_isInterstitialShowing = false;
                            if (null != m_interstitialCallbacks)
                            {
                                m_interstitialCallbacks.onInterstitialCompleted();
                            }
                            if (m_isJNIEnabled)
                            {
                                // Sends event code 9 with a null string and zero numeric
                                // arguments, since a completed interstitial carries no payload.
                                fglenhancejni.onEnhanceEvent(JNIEventType.ENHANCE_EVENT_INTERSTITIAL_COMPLETED.value, null, 0, 0, 0);
                            }
                        }
                        else if (sEventType.equals("onAppConfigReceived"))
                        {
                            String jsonString = intent.getStringExtra("config");
                            // The "config" extra must be a JSON object string. A parse failure is
                            // caught below and leaves m_appConfig unchanged.
                            JSONObject config = new JSONObject(jsonString);

                            Iterator<String> keys = config.keys();
                            while (keys.hasNext())
                            {
                                String key = keys.next();
                                // getString converts non-string JSON values to text, so
                                // {"lives":3} is stored as "3". A failure partway through the loop
                                // keeps the keys already merged.
                                String value = config.getString(key);
                                m_appConfig.put(key, value);
                            }
                            Log.d(TAG, "app config received");
                            if (null != m_appConfigCallbacks)
                            {
                                // The callback gets the shared map itself, so later config events
                                // change the same object it holds.
                                m_appConfigCallbacks.onAppConfigReceived(m_appConfig);
                            }
                        }
                        else if (sEventType.equals("onOfferwallShowing"))
                        {
                            m_isOfferwallShowing = true;
                        }
                        else if (sEventType.equals("onOfferwallCompleted"))
                        {
                            m_isOfferwallShowing = false;
                        }
                        else if (sEventType.equals("onInterstitialShowing"))
                        {
                            m_isInterstitialShowing = true;
                        }
                        else if (sEventType.equals("onRewardedAdShowing"))
                        {
                            m_isRewardedAdShowing = true;
                        }
                        else if (sEventType.equals("onRewardedAdCompleted"))
                        {
                            m_isRewardedAdShowing = false;
                        }
                        else if (sEventType.equals("onRewardUnavailable"))
                        {
                            // All three reward outcomes, completed, unavailable and declined,
                            // clear the rewarded flag.
                            m_isRewardedAdShowing = false;
                        }
                        else if (sEventType.equals("onRewardDeclined"))
                        {
                            m_isRewardedAdShowing = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "exception while processing event: " + e.toString());
                    e.printStackTrace();
                }
                catch (Error e)
                {
                    Log.e(TAG, "error while processing event: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lazily initialises from the resumed activity when nothing has initialised the connector yet.
     * It can still return null when no unpaused activity is found.
     */
    protected static Activity getActivity()
    {
        if (m_activity == null)
        {
            Activity activity = getForegroundActivity();
            if (activity != null)
            {
                FglEnhance.initialize(activity);
            }
        }
        return m_activity;
    }

    /**
     * Reads the platform's internal ActivityThread.mActivities map by reflection and returns the
     * activity of the first record whose "paused" field is false. When several are unpaused, the
     * map's iteration order picks one. Any reflection failure, such as a renamed field or blocked
     * access, is logged and yields null.
     */
    private static Activity getForegroundActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "exception getting foreground activity: " + t.toString(), t);
        }
        return null;
    }

    /**
     * Same lazy initialisation as getActivity, but it returns null at once when no foreground
     * activity exists instead of falling through to m_activity.
     */
    static Activity getHostActivity()
    {
        if (m_activity == null)
        {
            Activity activity = getForegroundActivity();
            if (activity == null)
            {
                return null;
            }
            FglEnhance.initialize(activity);
        }
        return m_activity;
    }

    protected static BroadcastReceiver getReceiver()
    {
        return m_receiver;
    }


    /**
     * True while an interstitial, a rewarded ad or an offerwall is reported as showing. The answer
     * depends only on broadcast events, not on queries to Enhance.
     */
    public static boolean isFullscreenAdShowing()
    {
        return m_isInterstitialShowing || m_isRewardedAdShowing || m_isOfferwallShowing;
    }


    /**
     * Event codes passed to native code. The native side sees only the int value, so changing a
     * number changes that contract, while reordering the constants does not.
     */
    public enum JNIEventType
    {
        ENHANCE_EVENT_NONE(0),
        ENHANCE_EVENT_REWARD_GRANTED(1),
        ENHANCE_EVENT_REWARD_DECLINED(2),
        ENHANCE_EVENT_REWARD_UNAVAILABLE(3),
        ENHANCE_EVENT_CURRENCY_GRANTED(4),
        ENHANCE_EVENT_PURCHASE_SUCCEEDED(5),
        ENHANCE_EVENT_PURCHASE_FAILED(6),
        ENHANCE_EVENT_CONSUME_SUCCEEDED(7),
        ENHANCE_EVENT_CONSUME_FAILED(8),
        ENHANCE_EVENT_INTERSTITIAL_COMPLETED(9);

        public final int value;

        private JNIEventType(int newValue)
        {
            this.value = newValue;
        }
    }

    public static void logEvent(final String eventName)
    {
        Enhance.logEvent(eventName);
    }

    public static void logEvent(final String eventName, final String eventParameter, final String eventValue)
    {
        Enhance.logEvent(eventName, eventParameter, eventValue);
    }

    public static boolean isEnhanced()
    {
        return Enhance.isEnhanced();
    }

    /**
     * May be called again. When both a receiver and an activity exist, the old receiver is
     * unregistered and both are cleared, so the new call registers afresh on the given activity.
     * m_isEnhanced is reset first, so any failure in the metadata lookup leaves it false.
     */
    public static void initialize(final Activity activity)
    {
        Log.d(TAG, "initialize enhance connector version " + CONNECTOR_VERSION);

        if ((null != m_receiver) && (null != m_activity))
        {
            Log.d(TAG, "unregister receiver");
            try
            {
                LocalBroadcastManager.getInstance(m_activity).unregisterReceiver(m_receiver);
            }
            catch (Exception e)
            {
                Log.d(TAG, "exception unregistering receiver: " + e.toString());
                e.printStackTrace();
            }
            catch (Error e)
            {
                Log.e(TAG, "error unregistering receiver: " + e.toString());
                e.printStackTrace();
            }
            m_receiver = null;
            m_activity = null;
        }

        m_isEnhanced = false;
        try
        {
            if (null != activity)
            {
                // 129 = GET_META_DATA | GET_ACTIVITIES
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 129);
                // metaData is null when the app declares no meta-data, and getBoolean returns
                // false for a missing key.
                if (ai.metaData != null)
                {
                    m_isEnhanced = ai.metaData.getBoolean("fgl.is_injected");
                }
            }
        }
        catch (Exception e)
        {
        }

        // Normally true at this point, because the block above clears m_receiver whenever it also
        // had an activity.
        if (null == m_receiver)
        {
            Log.d(TAG, "register receiver");
            // Assigned before registration, even when activity is null. With a null activity the
            // registration throws, and the exception is logged and swallowed.
            m_activity = activity;

            try
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.sysafen.ADSORB_EVENT");
                m_receiver = new EnhanceEventIntentReceiver();
                LocalBroadcastManager.getInstance(m_activity).registerReceiver(m_receiver, filter);
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception registering receiver: " + e.toString());
                e.printStackTrace();
            }
            catch (Error e)
            {
                Log.e(TAG, "error registering receiver: " + e.toString());
                e.printStackTrace();
            }

            try
            {
                //--- ask the Enhance receiver to refresh its state
                m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "refreshState"));
            }
            catch (Exception e)
            {
            }
        }

        //--- now that we have initialised our connector, initialise the Enhance SDK
        Enhance.initialize(activity);
    }


    public interface RewardCallback
    {
        void onRewardGranted(int amount, RewardType type);
        void onRewardDeclined();
        void onRewardUnavailable();
    }

    /**
     * Wraps the caller's callback. Enhance's COINS type maps to COINS, and every other Enhance
     * reward type maps to ITEM. callbacks must be non-null by the time Enhance reports an outcome.
     */
    @SuppressLint("DefaultLocale")
    public static void showRewardedAd(final RewardCallback callbacks, String placementName)
    {
        Enhance.showRewardedAd(new Enhance.RewardCallback() {
            @Override
            public void onRewardGranted(int amount, Enhance.RewardType type) {
                RewardType fglType = RewardType.ITEM;
                if (type == Enhance.RewardType.COINS)
                {
                    fglType = RewardType.COINS;
                }
                callbacks.onRewardGranted(amount, fglType);
            }

            @Override
            public void onRewardDeclined() {
                callbacks.onRewardDeclined();
            }

            @Override
            public void onRewardUnavailable() {
                callbacks.onRewardUnavailable();
            }
        }, placementName);
    }

    public static void showRewardedAd(final RewardCallback callbacks)
    {
        // Without a placement, rewarded ads use the "neutral" placement, whereas the other
        // no-placement overloads defer to Enhance's own default.
        showRewardedAd(callbacks, REWARDED_PLACEMENT_NEUTRAL);
    }

    @SuppressLint("DefaultLocale")
    public static boolean isRewardedAdReady(String placementName)
    {
        return Enhance.isRewardedAdReady(placementName);
    }

    public static boolean isRewardedAdReady()
    {
        return Enhance.isRewardedAdReady();
    }

    @SuppressLint("DefaultLocale")
    public static void showInterstitialAd(final String placementName)
    {
        Enhance.showInterstitialAd(placementName);
    }

    public static void showInterstitialAd()
    {
        Enhance.showInterstitialAd();
    }

    @SuppressLint("DefaultLocale")
    public static boolean isInterstitialReady(String placementName)
    {
        return Enhance.isInterstitialReady(placementName);
    }

    public static boolean isInterstitialReady()
    {
        return Enhance.isInterstitialReady();
    }

    public static void showOfferwall(final String placementName)
    {
        Enhance.showOfferwall(placementName);
    }

    public static void showOfferwall()
    {
        Enhance.showOfferwall();
    }

    public static boolean isOfferwallReady()
    {
        return Enhance.isOfferwallReady();
    }

    @SuppressLint("DefaultLocale")
    public static boolean isOfferwallReady(String placementName)
    {
        return Enhance.isOfferwallReady(placementName);
    }


    /**
     * Uses the literal "default" placement.
     */
    public static void showBannerAdWithPosition(final Position position)
    {
        showBannerAdWithPosition("default", position);
    }

    public static void showBannerAdWithPosition(final String placementName, final Position position)
    {
        // Any position other than TOP, including null, falls back to BOTTOM.
        Enhance.Position pos = Enhance.Position.BOTTOM;
        if (position == Position.TOP)
        {
            pos = Enhance.Position.TOP;
        }
        Enhance.showBannerAdWithPosition(placementName, pos);
    }

    /**
     * Sends the "showOverlayAd" command as an INVOKE broadcast instead of calling Enhance.
     * Coordinates travel as decimal strings, so x=10 becomes the extra "10". A null placement
     * becomes "default", and any exception, including a null m_activity, is swallowed.
     */
    public static void showBannerAdWithRect(final String placementName, final int x, final int y, final int width, final int height)
    {
        try
        {
            String placementNameCopy = placementName;
            if (null == placementNameCopy)
            {
                placementNameCopy = "default";
            }

            m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "showOverlayAd")
                    .putExtra("x", String.valueOf(x))
                    .putExtra("y", String.valueOf(y))
                    .putExtra("width", String.valueOf(width))
                    .putExtra("height", String.valueOf(height))
                    .putExtra("placement", placementNameCopy.toString()));
        }
        catch (Exception e)
        {
        }
    }

    public static void showBannerAdWithRect(final int x, final int y, final int width, final int height)
    {
        showBannerAdWithRect("default", x, y, width, height);
    }


    /**
     * Sends "refreshOverlayAd" through the same broadcast path as showBannerAdWithRect, with the
     * same silent failure when m_activity is null.
     */
    public static void refreshBannerAd()
    {
        try
        {
            m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "refreshOverlayAd"));
        }
        catch (Exception e)
        {
        }
    }

    @SuppressLint("DefaultLocale")
    public static boolean isBannerAdReady(String placementName)
    {
        return Enhance.isBannerAdReady(placementName);
    }

    public static boolean isBannerAdReady()
    {
        return Enhance.isBannerAdReady();
    }

    public static void hideBannerAd()
    {
        Enhance.hideBannerAd();
    }

    public interface PermissionCallback
    {
        void onPermissionGranted();
        void onPermissionRefused();
    }

    /**
     * cb must be non-null when Enhance reports the permission result, because both methods call it
     * directly.
     */
    public static void requestLocalNotificationPermission(final PermissionCallback cb)
    {
        Enhance.requestLocalNotificationPermission(new Enhance.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                cb.onPermissionGranted();
            }

            @Override
            public void onPermissionRefused() {
                cb.onPermissionRefused();
            }
        });
    }

    public static void disableLocalNotification()
    {
        Enhance.disableLocalNotification();
    }

    /**
     * The hour is passed to Enhance unchanged, and this wrapper checks no range.
     */
    public static void enableLocalNotification(String message, String title, int dailyNotificationHour)
    {
        Enhance.enableLocalNotification(message, title, dailyNotificationHour);
    }

    /**
     * Each call registers a new wrapper with Enhance for currency grants, wrapping the given cb.
     */
    public static void setCurrencyCallback(final CurrencyCallback cb)
    {
        Enhance.setReceivedCurrencyCallback(new Enhance.CurrencyCallback() {
            @Override
            public void onCurrencyGranted(int amount) {
                cb.onCurrencyGranted(amount);
            }
        });
    }

    /**
     * Only one interstitial callback is held, and each call replaces it. Passing null stops
     * notifications, which come only from the receiver's onInterstitialCompleted event.
     */
    public static void setInterstitialCallback(final InterstitialCallback cb)
    {
        m_interstitialCallbacks = cb;
    }



    /**
     * Replays the current config at once, so a callback registered after config arrived still
     * receives it. Later config events call it again with the same, updated map.
     */
    public static void setAppConfigCallback(final AppConfigCallback cb)
    {
        m_appConfigCallbacks = cb;
        if (null != m_appConfigCallbacks)
        {
            if (null != m_appConfig)
            {
                m_appConfigCallbacks.onAppConfigReceived(m_appConfig);
            }
        }
    }

    public interface CurrencyCallback
    {
        void onCurrencyGranted(int amount);
    }

    public interface InterstitialCallback
    {
        void onInterstitialCompleted();
    }

    public interface AppConfigCallback
    {
        void onAppConfigReceived(Map<String, String> config);
    }

    public enum Position
    {
        TOP,
        BOTTOM
    }

    public enum RewardType
    {
        ITEM,
        COINS
    }

    @SuppressLint("DefaultLocale")
    public static boolean isSpecialOfferReady(String placementName)
    {
        return Enhance.isSpecialOfferReady(placementName);
    }

    public static boolean isSpecialOfferReady()
    {
        return Enhance.isSpecialOfferReady();
    }

    public static void showSpecialOffer(String placementName)
    {
        Enhance.showSpecialOffer(placementName);
    }

    public static void showSpecialOffer()
    {
        Enhance.showSpecialOffer();
    }

    /**
     * The overlay methods are aliases that delegate to the banner methods with default arguments.
     */
    public static boolean isOverlayAdReady()
    {
        return isBannerAdReady();
    }

    public static void showOverlayAdWithRect(final int x, final int y, final int width, final int height)
    {
        showBannerAdWithRect(x, y, width, height);
    }

    public static void refreshOverlayAd()
    {
        refreshBannerAd();
    }

    public static void showOverlayAdWithPosition(Position position)
    {
        showBannerAdWithPosition(position);
    }

    public static void hideOverlayAd()
    {
        hideBannerAd();
    }
}

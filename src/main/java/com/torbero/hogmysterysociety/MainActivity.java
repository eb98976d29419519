/*
 * Hosts the game's Cocos2d-x activity and links it to Android services. Native code calls
 * receiveMessage with a method name and a JSON string; the string is parsed into a map and
 * dispatched to an instance method on the static mainActivity. Results go back through
 * callCocosFunction, which flattens a map into key=value pairs for the native
 * receiveMessageFromJava. Saved state lives as strings in the private "DEFAULT" preferences file:
 * saveValue writes it one pair at a time and requestValues returns it in one batch. Billing
 * through IabHelper and ads through FGLConnector are set up in onCreate, and the ad listener
 * shares pending-ad fields with the tryShow and preload methods. Backend HTTP calls and tracking
 * posts each run on a new Thread and report back by handler or Cocos message.
 */
package com.torbero.hogmysterysociety;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.WindowManager;
import bolts.AppLinks;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.sysafen.connector.FGLConnector;
import com.sysafen.connector.FGLEventListener;
import com.torbero.hogmysterysociety.util.IabException;
import com.torbero.hogmysterysociety.util.IabHelper;
import com.torbero.hogmysterysociety.util.IabResult;
import com.torbero.hogmysterysociety.util.Inventory;
import com.torbero.hogmysterysociety.util.Purchase;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing both Google API client interfaces lets this activity be passed as its own
 * connection and failure listener. It must therefore provide onConnected, onConnectionSuspended
 * and onConnectionFailed.
 *
 * Keeps the game's saved state as strings in the "DEFAULT" preferences file and posts tracking
 * events over HTTP.
 *
 * Bridges the Cocos layer and Android. It dispatches string messages, runs backend HTTP calls and
 * sends results back by method name.
 *
 * Game activity. Handles rewarded and interstitial video ads, local
 * notification scheduling, in-app purchase setup, Google Play sign-in
 * and app store links.
 */
public class MainActivity extends Cocos2dxActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Callback pair used by the asynchronous helpers below: backend calls, Facebook login and
     * Google Play sign-in. It is a non-static inner class, so each instance holds a reference to
     * this activity. The network helpers call it from their own background thread. An
     * implementation that builds dialogs or views must post to the UI thread itself, as
     * shareWallpost and sendFacebookStaffingRequests do.
     */
    public abstract class SuccessFailureHandler {
        /**
         * The argument depends on the caller. It is null for a plain refusal, the
         * FacebookException for a login error, or a backend resultType as text. For backend calls
         * "0" covers both a request that could not be made and a reply without a resultType.
         */
        public abstract void failure(Object error);

        /**
         * The argument is the caller's result. It is a bapi value or id string, a raw reply body,
         * a Facebook LoginResult, or null when the operation has nothing to return.
         */
        public abstract void success(Object result);
    }

    /**
     * Preference key names for the "DEFAULT" file. The methods below spell these keys as string
     * literals rather than going through the constants, so renaming a key means changing every
     * literal use as well as the constant.
     */
    private static final String IS_FIRST = "IS_FIRST";
    /**
     * Each _DEFAULT value is the fallback that requestValues passes to getString, so a fresh
     * install reads it. For example IS_FIRST falls back to "1", so the first requestValues after
     * install reports a first run.
     */
    private static final String IS_FIRST_DEFAULT = "1";
    private static final String IS_FIRST_KEY = "IS_FIRST";
    /**
     * Name of the private SharedPreferences file holding all saved state. Every
     * getSharedPreferences call in this class opens it by the literal "DEFAULT", including the
     * mode-0 calls in addCurrency and addGems.
     */
    public static final String PREFS_NAME = "DEFAULT";
    public static final String REFERRAL_URL = "InstallReferral";
    private static final String CURRENT_SALE_END_TIMESTAMP_KEY = "CURRENT_SALE_END_TIMESTAMP";
    private static final String CURRENT_SALE_END_TIMESTAMP_DEFAULT = "0";
    private static final String BUY_BONUS_KEY = "BUY_BONUS";
    private static final String BUY_BONUS_DEFAULT = "0";
    private static final String LASTPURCHASETIMESTAMP_KEY = "LAST_PURCHASE_TIMESTAMP";
    private static final String LAST_DAILY_BONUS_TIMESTAMP = "LAST_DAILY_BONUS_TIMESTAMP";
    private static final String DEFAULT_LAST_DAILY_BONUS_TIMESTAMP = "0";
    private static final String CURRENT_DAILY_BONUS_NUMBER = "CURRENT_DAILY_BONUS_NUMBER";
    private static final String DEFAULT_CURRENT_DAILY_BONUS_NUMBER = "0";
    private static final int DAILYBONUSNOTIF_ID = 97;
    private static final String NEW_USER_FLOW = "NEW_USER_FLOW";
    private static final String NEW_USER_FLOW_DEFAULT = "0";
    private static final String IS_REVIEWED = "IS_REVIEWED";
    private static final String IS_REVIEWED_DEFAULT = "0";
    private static final String LAST_REVIEW_TIMESTAMP = "LAST_REVIEW_TIMESTAMP";
    private static final String LAST_REVIEW_TIMESTAMP_DEFAULT = "0";
    private static final String ALLOWS_GOOGLE_LOGIN = "ALLOWS_GOOGLE_LOGIN";
    private static final String IS_FACEBOOK_POSTED = "IS_FACEBOOK_POSTED";
    private static final String LOAD_ANDROID = "LOAD_ANDROID";
    private static final String GIFT_COUNT = "GIFT_COUNT";
    private static final String GIFT_COUNT_DEFAULT = "0";
    private static final String IS_FACEBOOK_INVITED = "IS_FACEBOOK_INVITED";
    private static final String GIFT_REQUEST_COUNT = "GIFT_REQUEST_COUNT";
    private static final String GIFT_REQUEST_COUNT_DEFAULT = "0";
    private static final String DEVICE_QUALITY = "DEVICE_QUALITY";
    private static final String RUNTIME = "RUNTIME";
    private static final String MINIGAME_HIGH_SCORES_VALUE = "MINIGAME_HIGH_SCORES";
    private static final String EMAIL_LOGGED_VALUE = "EMAIL_LOGGED_VALUE";

    private static final String MUSIC_ON_VALUE = "MUSIC_ON";
    private static final String MUSIC_ON_VALUE_DEFAULT = "1";
    private static final String SOUND_ON_VALUE = "SOUND_ON";
    private static final String SOUND_ON_VALUE_DEFAULT = "1";
    /**
     * getDeviceId_2 stores its generated UUID under this key. getUserId_2 returns the same value,
     * so tracking ids, the purchase payload and the A/B test group all derive from it.
     */
    private static final String DEVICE_ID_KEY = "DEVICE_ID";
    /**
     * Base key for the ad-reward counters. incrementMediabrixCount keeps a running total under
     * this exact key and a per-zone count under this key with the zone name appended, for example
     * MEDIABRIX_WATCH_KEYAndroid_Rescue_Time.
     */
    private static final String MEDIABRIX_WATCH_KEY = "MEDIABRIX_WATCH_KEY";
    private static final String BAPI_GET_VALUE = "BAPI_GET";
    private static final String BAPI_GET_VALUE_DEFAULT = "-1";

    private static final String ENERGY_VALUE = "ENERGY";
    private static final String ENERGY_VALUE_DEFAULT = "50";
    private static final String GEMS_VALUE = "GEMS";
    private static final String GEMS_VALUE_DEFAULT = "0";
    private static final String CURRENCY_VALUE = "CURRENCY";
    private static final String CURRENCY_VALUE_DEFAULT = "0";
    private static final String TOKENS_VALUE = "TOKENS";
    private static final String QUESTS_VALUE = "QUESTS";
    /**
     * Several defaults are delimited strings such as "0,0,0" or "0,0:1,0". Java never parses them:
     * requestValues hands them to the native side as they are, and saveValue stores whatever the
     * native side sends back.
     */
    private static final String QUESTS_VALUE_DEFAULT = "0,0,0";
    private static final String MASTERY_VALUE = "MASTERY";
    private static final String MASTERY_VALUE_DEFAULT = "0,0:1,0";
    private static final String MASTERY_MINIGAME_VALUE = "MASTERY_MINIGAME";
    private static final String USER_NAME_VALUE = "USER_NAME";
    private static final String USER_KEY = "USER_KEY";
    private static final String USER_FIRST_NAME = "USER_FIRST_NAME";
    private static final String USER_NAME_VALUE_DEFAULT = "NONE";
    private static final String USER_ICON_VALUE = "USER_ICON";
    private static final String USER_ICON_VALUE_DEFAULT = "-1";
    private static final String FRIENDS_VALUE = "FRIENDS_VALUE";
    private static final String FRIENDS_VALUE_DEFAULT = "-1";
    private static final String FOUR_FRIENDS_VALUE = "FOUR_FRIENDS_VALUE";
    private static final String FOUR_FRIENDS_VALUE_DEFAULT = "-1";
    private static final String PENDING_GIFT_REQUESTS_VALUE = "PENDING_GIFT_REQUESTS_VALUE";
    private static final String PENDING_GIFT_REQUESTS_VALUE_DEFAULT = "-1";
    private static final String PENDING_GIFT_RECEIVES_VALUE = "PENDING_GIFT_RECEIVES_VALUE";
    private static final String PENDING_GIFT_RECEIVES_VALUE_DEFAULT = "-1";
    private static final String PENDING_FRIEND_REQUESTS_VALUE = "PENDING_FRIEND_REQUESTS_VALUE";
    private static final String PENDING_FRIEND_REQUESTS_VALUE_DEFAULT = "-1";
    private static final String ITEMS_VALUE = "ITEMS";
    private static final String ITEMS_VALUE_DEFAULT = "0,0:0_0,1:0";
    private static final String BONUSES_VALUE = "BONUSES";
    private static final String BONUSES_VALUE_DEFAULT = "energyregen:0,0_gold:0,0";
    private static final String ENERGY_TIMESTAMP_VALUE = "ENERGY_TIMESTAMP";
    private static final String ENERGY_TIMESTAMP_VALUE_DEFAULT = "-1";
    private static final String APP_NAME = "Mystery Society!";

    private static final String LEVEL_MODE_VALUE = "LEVEL";
    private static final String LEVEL_MODE_VALUE_DEFAULT = "0,0";
    private static final String HIGH_SCORES_VALUE = "HIGH_SCORES";
    private static final String HIGH_SCORES_VALUE_DEFAULT = "0,0";
    private static final String COMPLETED_QUESTS_VALUE = "COMPLETED_QUESTS";
    private static final String COMPLETED_QUESTS_VALUE_DEFAULT = "-1";
    private static final String EXPERIENCE_VALUE = "EXPERIENCE";
    private static final String EXPERIENCE_VALUE_DEFAULT = "0";
    private static final String LAST_DAILY_GAME_TIMESTAMP = "LAST_DAILY_GAME_TIMESTAMP";

    /**
     * More key names, held as instance finals rather than statics. As with the static keys,
     * requestValues and the other readers use the literal strings themselves.
     */
    private final String BUY_TIMESTAMPS_LOCAL_VALUE = "BUY_TIMESTAMPS_LOCAL_VALUE";
    private final String BUY_IS_COINS_LOCAL_VALUE = "BUY_IS_COINS_LOCAL_VALUE";
    private final String BUY_PACK_TIMESTAMPS_LOCAL_VALUE = "BUY_PACK_TIMESTAMPS_LOCAL_VALUE";
    private final String BUY_PACK_NAMES_LOCAL_VALUE = "BUY_PACK_NAMES_LOCAL_VALUE";
    private final String BUY_ORIG_AMOUNTS_LOCAL_VALUE = "BUY_ORIG_AMOUNTS_LOCAL_VALUE";
    private final String BUY_BOUGHT_BONUSES_LOCAL_VALUE = "BUY_BOUGHT_BONUSES_LOCAL_VALUE";
    private final String HAS_PLAYED_TIME_LIMIT = "HAS_PLAYED_TIME_LIMIT";

    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Bundle key that onCreate reads to restore mResolvingError when a saved instance state is
     * supplied.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * Request code for the Google sign-in resolution screen. onActivityResult tests for it to
     * clear mResolvingError and reconnect; every other request code goes to billing and Facebook
     * instead.
     */
    private static final int REQUEST_RESOLVE_ERROR = 9015;

    private final String EXPLORE_COUNT_VALUE = "EXPLORE_COUNT_VALUE";
    private final String TRADES_COUNT_VALUE = "TRADES_COUNT_VALUE";
    private final String HINTS_USED_VALUE = "HINTS_USED_VALUE";
    private final String POTIONS_USED_VALUE = "POTIONS_USED_VALUE";
    private final String GIFTED_COUNT_VALUE = "GIFTED_COUNT_VALUE";
    private final String ACCEPTED_GIFTED_COUNT_VALUE = "ACCEPTED_GIFTED_COUNT_VALUE";
    private final String CLAIMED_ACHIEVEMENT_REWARDS_VALUE = "CLAIMED_ACHIEVEMENT_REWARDS_VALUE";
    private final String XPROMO_PAIR_LIST_VALUE = "XPROMO_PAIR_LIST";
    private final String MASTERY_TRADER_VALUE = "MASTERY_TRADER";
    private final String VIP_LIST_VALUE = "VIP_LIST";
    private final String COINS_BOUGHT_VALUE = "COINS_BOUGHT";
    private final String GEMS_BOUGHT_VALUE = "GEMS_BOUGHT";
    private final String CURRENT_LOCALE = "CURRENT_LOCALE";
    private final String FRIENDS_HIGH_SCORES_VALUE = "FRIENDS_HIGH_SCORES_VALUE";
    private final String FACEBOOK_FRIENDS_VALUE = "FACEBOOK_FRIENDS_VALUE";
    private final String FACEBOOK_FRIENDS_HIGH_SCORES_VALUE = "FACEBOOK_FRIENDS_HIGH_SCORES_VALUE_";
    private final String HEART_EXPERIENCE_VALUE = "HEART_EXPERIENCE_VALUE";

    private final String LOCATION_STAFFING_HELPS = "LOCATION_STAFFING_HELPS";
    private final String USER_REAL_NAME = "USER_REAL_NAME";
    private final String USER_PICTURE = "USER_PICTURE";

    private final String IS_HI_RES = "IS_HI_RES";
    private final String IS_LEVEL_FIX_APPLIED = "IS_LEVEL_FIX_APPLIED";

    private final String BOUGHT_ENERGY_PACK_VALUE = "BOUGHT_ENERGY_PACK_VALUE";
    private final String BOUGHT_LEVEL_PACK_VALUE = "BOUGHT_LEVEL_PACK_VALUE";
    private final String BOUGHT_AVATAR_PACK_VALUE = "BOUGHT_AVATAR_PACK_VALUE";
    private final String BOUGHT_REGEN_PACK_VALUE = "BOUGHT_REGEN_PACK_VALUE";

    private final String USER_FURNITURE_OWNED_VALUE = "USER_FURNITURE_OWNED_VALUE";
    private final String USER_FURNITURE_VALUE = "USER_FURNITURE_VALUE";
    private final String USER_FURNITURE_COLLECT_VALUE = "USER_FURNITURE_COLLECT_VALUE";
    private final String FRIEND_FURNITURE_COLLECT_VALUE = "FRIEND_FURNITURE_COLLECT_VALUE";
    private final String FURNITURE_COLLECTED = "FURNITURE_COLLECTED";
    private final String FRIEND_FURNITURE_COLLECTED = "FRIEND_FURNITURE_COLLECTED";

    private final String SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE = "SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE";
    private final String SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE = "SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE";
    private final String SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE = "SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE";
    private final String AB_TEST_GROUP = "AB_TEST_GROUP";

    private final String ACTIVE_SALE_SET_LOCAL_VALUE = "ACTIVE_SALE_SET_LOCAL_VALUE";
    private final String ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE";
    private final String ACTIVE_SALE_PACK_LOCAL_VALUE = "ACTIVE_SALE_PACK_LOCAL_VALUE";
    private final String ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE";
    private final String ACTIVE_SALE_KEY_PACK_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_KEY_PACK_END_TIMESTAMP_LOCAL_VALUE";
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_AMOUNT = "ACTIVE_SALE_KEY_PACK_LOCAL_AMOUNT";
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_VALUE = "ACTIVE_SALE_KEY_PACK_LOCAL_VALUE";
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_BEST_AMOUNT = "ACTIVE_SALE_KEY_PACK_LOCAL_BEST_AMOUNT";
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_BEST_VALUE = "ACTIVE_SALE_KEY_PACK_LOCAL_BEST_VALUE";

    /**
     * One-time pack product ids. buySalePack builds the id as "rollhog2" plus the packName from
     * Cocos, so "packone" becomes the first id here. packPurchased and getPrice map the full ids
     * back, and initIAP queries and consumes this same set at startup.
     */
    public static final String packone = "rollhog2packone";
    public static final String packtwo = "rollhog2packtwo";
    public static final String packthree = "rollhog2packthree";
    public static final String packchests = "rollhog2packchests";
    public static final String packcurrency = "rollhog2packcurrency";
    public static final String packenergy = "rollhog2packenergy";
    public static final String packenergyitems = "rollhog2packenergyitems";
    public static final String packregen = "rollhog2packregen";
    public static final String packlimitedkeys3 = "rollhog2packlimitedkeys3";
    public static final String packlimitedkeys5 = "rollhog2packlimitedkeys5";
    public static final String packlimitedkeys10 = "rollhog2packlimitedkeys10";
    public static final String packlimitedkeys15 = "rollhog2packlimitedkeys15";
    public static final String packlevels = "rollhog2packlevels";
    public static final String packhints = "rollhog2packhints";
    public static final String packavatar = "rollhog2packavatar";

    private static final String hostname = "http://api.gamestudio.example";

    /**
     * The system property "mysterysociety.server" (for instance http://127.0.0.1:8080), when set,
     * takes the place of the scheme and host of each server URL the code names; unset, the URLs
     * stand as written.
     */
    private static String serverUrl(String url) {
        String server = System.getProperty("mysterysociety.server");
        // Only the leading scheme and host are replaced; the path stays. With the property set to
        // a local base, a URL with path /a/b becomes that base followed by /a/b, so a base ending
        // in "/" would produce a double slash. replaceFirst reads its replacement as a pattern
        // replacement, so a '$' or '\' in the property value is treated specially.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Value of waitingVideoType when no fallback video is waiting. tryPlayFakeBTMVideo returns the
     * field to this value after each call.
     */
    private static final int TYPE_NONE = -1;
    /**
     * Notification ids, also used as PendingIntent request codes. refreshLocalNotifs uses
     * COME_BACK (1) and COME_BACK_2 (2), and scheduleSaleReminder uses 3, 4 and 5. Keeping the ids
     * distinct keeps the alarms from replacing one another, because FLAG_UPDATE_CURRENT merges
     * pending intents that share a request code.
     */
    public static final int ENERGY_FULL_CODE = 0;
    public static final int COME_BACK = 1;
    public static final int COME_BACK_2 = 2;

    /**
     * Consumable currency product ids. purchaseCoins and purchaseGems build them from "hog2coins"
     * or "hog2gems" plus the amount string from Cocos. That amount must therefore be one of these
     * suffixes, such as "15000". The same number is also the purchase request code and the base
     * amount credited.
     */
    public static final String gems_190 = "hog2gems190";
    public static final String gems_395 = "hog2gems395";
    public static final String gems_93 = "hog2gems93";
    public static final String gems_999 = "hog2gems999";
    public static final String gems_44 = "hog2gems44";
    public static final String coins_131250 = "hog2coins131250";
    public static final String coins_31750 = "hog2coins31750";
    public static final String coins_64500 = "hog2coins64500";
    public static final String coins_15000 = "hog2coins15000";
    public static final String coins_350000 = "hog2coins350000";

    /**
     * Store flavour tag. The three flags below test it by substring, so "hog2-and" sets only
     * IS_ANDROID. logAction sends the same literal as its appId.
     */
    private static final String TRACKING_APP = "hog2-and";
    // === Nook/Amazon flags (computed from TRACKING_APP) ===
    private boolean IS_AMAZON = TRACKING_APP.contains("-amzn");
    private boolean IS_ANDROID = TRACKING_APP.contains("-and");
    private boolean IS_NOOK = TRACKING_APP.contains("-nook");

    /**
     * Type codes that the native side sends in the "type" field to makeWebRequest, where
     * getEndpointForType turns them into endpoint names. There is no "19". An unlisted code maps
     * to null, and makeWebRequest then sends nothing.
     */
    public static final String REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS = "0";
    public static final String REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS = "1";
    public static final String REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS = "2";
    public static final String REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS = "3";
    public static final String REQUEST_TYPE_CONFIRM_INVITE_STR_IOS = "4";
    public static final String REQUEST_TYPE_CONFIRM_GIFT_STR_IOS = "5";
    public static final String REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS = "6";
    public static final String REQUEST_TYPE_SEND_GIFT_STR_IOS = "7";
    public static final String REQUEST_TYPE_GET_USERNAME_STR_IOS = "8";
    public static final String REQUEST_TYPE_UPDATE_USER_STR_IOS = "9";
    public static final String REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS = "10";
    public static final String REQUEST_TYPE_ASK_GIFT_STR_IOS = "11";
    public static final String REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS = "12";
    public static final String REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS = "13";
    public static final String REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS = "14";
    public static final String REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS = "15";
    public static final String REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS = "16";
    public static final String REQUEST_TYPE_GET_TIMESTAMP_STR_IOS = "17";
    public static final String REQUEST_TYPE_UPDATE_USER_V3_STR_IOS = "18";
    public static final String REQUEST_TYPE_UPDATE_USER_FURNITURE_STR_IOS = "20";
    public static final String REQUEST_TYPE_GET_USER_FURNITURE_STR_IOS = "21";
    public static final String REQUEST_TYPE_GET_EVENT_STR_IOS = "22";

    /**
     * Placement names for FGLConnector. The ad code passes the literals "default" and "helper"
     * directly rather than these fields.
     */
    private final String DEFAULT_AD_FILTER = "default";
    private final String HELPER_AD_FILTER = "helper";
    private final String NO_MORE_ADS_KEY = "NO_MORE_ADS";

    /**
     * Ten preference slots forming a rolling log of rewarded neutral-video views, newest in slot
     * 1. recordIncentViewed shifts each slot down and drops slot 10. canShowAnotherIncent allows a
     * view while any slot is over 24 hours old, and getNumVideoViews counts those old slots.
     */
    private final String INCENT_TIMESTAMP_1_KEY = "INCENT_TIMESTAMP_1_KEY";
    private final String INCENT_TIMESTAMP_2_KEY = "INCENT_TIMESTAMP_2_KEY";
    private final String INCENT_TIMESTAMP_3_KEY = "INCENT_TIMESTAMP_3_KEY";
    private final String INCENT_TIMESTAMP_4_KEY = "INCENT_TIMESTAMP_4_KEY";
    private final String INCENT_TIMESTAMP_5_KEY = "INCENT_TIMESTAMP_5_KEY";
    private final String INCENT_TIMESTAMP_6_KEY = "INCENT_TIMESTAMP_6_KEY";
    private final String INCENT_TIMESTAMP_7_KEY = "INCENT_TIMESTAMP_7_KEY";
    private final String INCENT_TIMESTAMP_8_KEY = "INCENT_TIMESTAMP_8_KEY";
    private final String INCENT_TIMESTAMP_9_KEY = "INCENT_TIMESTAMP_9_KEY";
    private final String INCENT_TIMESTAMP_10_KEY = "INCENT_TIMESTAMP_10_KEY";
    private final static String USE_SMALL_BUTTONS = "USE_SMALL_BUTTONS";

    // Facebook
    static boolean fbIdSet = false, fbFriendsSet = false;

    static {
        // Runs once, when the class is first initialised and before any instance exists, so the
        // native receiveMessageFromJava is bound before onCreate can call into the engine. A
        // missing library fails here with UnsatisfiedLinkError.
        System.loadLibrary("hog2");
    }

    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;

    private boolean mIntentInProgress;

    /**
     * Set while a sign-in resolution screen is open, and also after a failure that offered no
     * resolution. While it is set, onStart skips automatic sign-in and onConnectionFailed returns
     * early. Only a REQUEST_RESOLVE_ERROR result in onActivityResult clears it.
     */
    private boolean mResolvingError = false;

    /**
     * Request code for the leaderboard screens. Because it differs from REQUEST_RESOLVE_ERROR, the
     * result goes through the billing and Facebook branch of onActivityResult.
     */
    private final int REQUEST_LEADERBOARD = 9031;

    private static final int TYPE_HELPER = 0;
    private static final int TYPE_SUCCESS = 1;

    /**
     * Network type reported by FGLConnector when a placement becomes ready, such as "video" or
     * "survey". The reward callbacks test it again, so a survey reward grants nothing here. The
     * fields start empty, so a reward that arrives before any ready callback matches neither type.
     */
    private String pendingSuccessAdType = "";
    private String pendingHelperAdType = "";
    private String pendingNeutralAdType = "";

    /**
     * Set in onCreate and returned by getContext. The web request threads take its main looper to
     * post replies, so it must be set before makeWebRequest is used; markNufEndPoint passes it to
     * the tracking call.
     */
    private static Context mContext;
    /**
     * Facebook login handlers waiting for the current login. The LoginManager callback registered
     * in onCreate calls every handler and then clears the list, so each one fires at most once.
     * Two logins started before the first ends leave both handlers in the list, and both receive
     * the same outcome.
     */
    List<SuccessFailureHandler> currentLoginHandlers = new ArrayList<SuccessFailureHandler>();

    /**
     * TYPE_HELPER selects the helper ad and TYPE_SUCCESS the success ad for tryPlayFakeBTMVideo.
     * Any other value shows nothing.
     */
    private int waitingVideoType = TYPE_NONE;
    /**
     * Static, so once any instance has built a GoogleApiClient in this process, a later onCreate
     * (for a recreated activity) builds none. That instance keeps mGoogleApiClient null, and the
     * achievement, score and leaderboard methods then do nothing.
     */
    private static boolean triedToStartGoogle = false;

    /**
     * Ad zone names. doFallbackBTM, onAdRewardConfirmation and the ad listener compare
     * pendingLongAdName against these same strings as literals, so a zone must match exactly to be
     * rewarded.
     */
    private final String SCORE_AD = "Android_Reward_Zone_Score";
    private final String LEVEL_AD = "Android_Reward_Zone_Level";
    private final String ENERGY_AD = "Android_Rescue_Energy";
    private final String MYSTERY_AD = "Android_Rescue_Mystery";
    private final String TIME_AD = "Android_Rescue_Time";
    private final String HINT_AD = "Android_Rescue_Hint";
    private final String BONUS_AD = "Android_Rescue_Bonus";

    /**
     * showAd counts its calls and shows an interstitial when the count reaches adCountMod, then
     * resets to 0. With 2, calls 2, 4, 6 and so on show an ad, provided ads are still on and this
     * is not a first run.
     */
    int adCount = 0, adCountMod = 2;
    /**
     * Set by tryPlayVideo while a neutral video is loading. onNeutralRewardedAdUnavailable shows
     * the "no ads" dialog only while it is set, then clears it; a successful ready callback clears
     * it too.
     */
    boolean loadingNeutralVideo = false;

    private final String DEFAULT_FILTER = "DEFAULT";
    /**
     * The type string from the last tryPlayFakeBTMVideo call. It is passed as the first argument
     * to showNeutralAd and cleared by incentivizedAdCompleted.
     */
    private String videoCallback = "";
    ArrayList<Pair<String, Integer>> weights = new ArrayList<Pair<String,Integer>>();
    /**
     * At most one handler waits for a Google sign-in. activateGooglePlay overwrites it, dropping
     * any earlier handler without a call. onConnected calls and clears it; onConnectionFailed
     * calls it but leaves it in place.
     */
    private SuccessFailureHandler pendingGooglePlayLoginHandler = null;

    /**
     * needsToShowMediaBrix is set by tryShowBTMAd to ask onHelperRewardedAdReady to show the
     * helper ad at once. The preload methods clear it, so a ready ad then only tells Cocos it has
     * loaded. cancelledGooglePlayThisSession is set by the sign-in failure handlers;
     * activateGooglePlay then fails at once without connecting.
     */
    boolean needsToShowMediaBrix = false, cancelledGooglePlayThisSession;
    /**
     * Set from the IS_FIRST value read in requestValues. While true, showAd shows no
     * interstitials.
     */
    private boolean isFirstBool = false;
    /**
     * energyForVideoString is the energy figure in the out-of-energy ad text, replaced on each
     * tryShowBTMAd. pendingHelperAd holds the numeric ad type and pendingLongAdName the zone name;
     * the listener callbacks read both.
     */
    String energyForVideoString, pendingHelperAd = "", pendingLongAdName = "";
    boolean isWaiting = false;
    /**
     * Bonus percentage string from the latest purchaseCoins or purchaseGems request. addCurrency
     * or addGems reads it when that purchase completes, and it is null until one of those requests
     * runs.
     */
    private String pendingBonus;
    /**
     * Inventory returned by the startup query in initIAP, used there to find owned purchases.
     */
    private Inventory mInventory;
    private boolean declinedMail = false;

    /**
     * Created in onCreate on API 14 and up. onActivityResult and showFriendPicker use it only
     * under the same version check.
     */
    CallbackManager callbackManager;

    /**
     * This is static, so it is shared by all instances and refers to at most one activity at a
     * time. It must be assigned before receiveMessage is called, or the dispatch throws a
     * NullPointerException.
     */
    public static MainActivity mainActivity = null;

    /**
     * Created in initIAP during onCreate. onDestroy disposes it and sets it to null, and
     * onActivityResult tests for null before using it.
     */
    private IabHelper iabHelper;


    /**
     * Sets field values before onCreate runs. "30" is the energy figure shown in the out-of-energy
     * ad text until tryShowBTMAd supplies one.
     */
    public MainActivity() {
        energyForVideoString = "30";
        cancelledGooglePlayThisSession = false;
    }

    /**
     * Returns the activity assigned in onCreate, or null before the first onCreate.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Called from onVirtualCurrencyGranted with the amount the ad network granted. It only
     * forwards that amount to Cocos as giveBeeReward with a "coins" value, on the GL thread;
     * nothing is stored on the Java side.
     */
    public void grantBeeCoins(int coins) {
        final Map<String, String> values = new HashMap<String, String>();
        values.put("coins", String.valueOf(coins));
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.callCocosFunction("giveBeeReward", values);
            }
        });
    }

    /**
     * A link that arrives while the activity is already running comes here instead of onCreate, so
     * it is routed through the same handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    // Handles Facebook app links: either claims a "bapiId" directly or resolves "request_ids" via the Graph API
    private void handleIntent(Intent intent) {
        boolean didntCheckUri = false;
        // AppLinks extracts the link target from the intent. A plain launcher start gives null,
        // and the method then does nothing.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
            // A link that carries bapiId is claimed at the backend, and the claimed value goes to
            // Cocos as claimedBapiType. A failure is reported through the same function with
            // "failure_" plus the code, for example "failure_0" when the request could not be
            // made.
            String bapiId = targetUrl.getQueryParameter("bapiId");
            if (bapiId != null) {
                claimBapiIdOnSuccess(new SuccessFailureHandler() {
                    @Override
                    public void success(Object obj) {
                        String bapiType = (String) obj;
                        // A claimed value that starts with "staff_" produces no Cocos message; any
                        // other value is passed on as it is.
                        if (bapiType.startsWith("staff_")) {
                            bapiType.substring(6);
                        } else {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("bapiType", bapiType);
                            MainActivity.this.callCocosFunction("claimedBapiType", params);
                        }
                    }

                    @Override
                    public void failure(Object obj) {
                        String errorType = (String) obj;
                        String bapiType = "failure_" + errorType;
                        Map<String, String> cocosparams = new HashMap<String, String>();
                        cocosparams.put("bapiType", bapiType);
                        MainActivity.this.callCocosFunction("claimedBapiType", cocosparams);
                    }
                }, bapiId);
            } else {
                // Without bapiId, the link may carry Facebook app request ids. They are fetched in
                // one Graph call on a new thread, because executeAndWait blocks until the reply
                // arrives.
                final String requestIds = targetUrl.getQueryParameter("request_ids");
                if (requestIds != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Querying the root path with an ids parameter returns one JSON object
                            // keyed by request id, so the callback walks its keys.
                            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                                    "/", new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    try {
                                        JSONObject responseObject = response.getJSONObject();
                                        // Any error, such as a null response object after a failed
                                        // request, is caught below and ends the walk silently.
                                        // Keys not yet reached are then neither claimed nor
                                        // deleted.
                                        Iterator<String> keys = responseObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            // An entry without "data" gives null, so it is only
                                            // deleted and the loop goes on to the next key.
                                            String data = responseObject.getJSONObject(key).optString("data", null);
                                            // Request data that starts with "staff_" carries a
                                            // bapi id after those six characters, so "staff_abc"
                                            // claims "abc". The outcome of that claim is ignored.
                                            if (data != null && data.startsWith("staff_")) {
                                                String bapiId = data.substring(6);
                                                MainActivity.this.claimBapiIdOnSuccess(new SuccessFailureHandler() {
                                                    @Override
                                                    public void success(Object obj) {}

                                                    @Override
                                                    public void failure(Object obj) {}
                                                }, bapiId);
                                            }
                                            // The app request is consumed once read
                                            MainActivity.this.deleteNotification(key);
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                            // The ids are attached before the blocking execute; the request's
                            // callback above does all the processing.
                            Bundle innerBundle = new Bundle();
                            innerBundle.putString("ids", requestIds);
                            request.setParameters(innerBundle);
                            request.executeAndWait();
                        }
                    }.start();
                } else {
                    didntCheckUri = true;
                }
            }
        } else {
            didntCheckUri = true;
        }
    }

    /**
     * Deletes the Graph object with the given id using the current access token, on its own thread
     * so the caller is not blocked. The result is ignored. The catch covers only starting the
     * thread, not the request itself.
     */
    private void deleteNotification(final String graphId) {
        try {
            new Thread() {
                @Override
                public void run() {
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + graphId,
                            new Bundle(), HttpMethod.DELETE);
                    request.executeAndWait();
                }
            }.start();
        } catch (Exception e1) {}
    }

    /**
     * Order matters here. mainActivity is set first so native messages can be dispatched; the SDKs
     * and the ad listener come next; setup() then builds billing and the Cocos engine, and
     * super.onCreate runs last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        mainActivity = this;

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Starts install attribution tracking for the whole application before any other setup.
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        // The Facebook SDK, the login callback and callbackManager exist only on API 14 and up.
        // The login helpers, showFriendPicker, onResume, onPause and onActivityResult test the
        // same version before using them.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();

            // One callback serves every Facebook login this activity starts. On success it first
            // registers the Facebook id with the backend, then notifies each waiting handler and
            // clears the list. Cancel and error notify the handlers' failure with null or the
            // exception.
            LoginManager.getInstance().registerCallback(
                    callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            setFBIdOnWeb(AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
                            for (SuccessFailureHandler h: currentLoginHandlers) {
                                h.success(loginResult);
                            }
                            currentLoginHandlers.clear();
                        }

                        @Override
                        public void onCancel() {
                            for (SuccessFailureHandler h: currentLoginHandlers) {
                                h.failure(null);
                            }
                            currentLoginHandlers.clear();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            for (SuccessFailureHandler h: currentLoginHandlers) {
                                h.failure(exception);
                            }
                            currentLoginHandlers.clear();
                        }
                    });
        }

        try {
            // A launch link is handled here just as onNewIntent handles later ones. Any exception
            // is swallowed, so a malformed link cannot stop startup.
            handleIntent(getIntent());
        }
        catch (Exception e) {
        /* no-op */
        }

        // One listener serves all three rewarded placements, neutral, success and helper, plus
        // interstitials. Its callbacks read the fields that tryPlayVideo, tryShowBTMAd and the
        // preload methods set before loading: pendingLongAdName, pendingHelperAd,
        // needsToShowMediaBrix and loadingNeutralVideo.
        FGLConnector.initialize(this);
        FGLConnector.setListener(new FGLEventListener() {
            public void onMultiplayerGameStarted(int gameType) {}
            public void onMultiplayerGameEnded() {}
            public void onInterstitialAdsAvailable() {}
            public void onInterstitialAdDismissed() {}
            public void onInterstitialAdFailed() {}

            // Neutral ads are requested by tryPlayVideo. When one is ready, its network type is
            // recorded. A survey is left for the network to handle, while a video is shown at once
            // after Cocos is told to prepare.
            public void onNeutralRewardedAdReady(String category) {
                pendingNeutralAdType = FGLConnector.getNeutralAdNetworkType("default");

                if(pendingNeutralAdType.equals("survey"))
                    return;     //survey

                if(pendingNeutralAdType.equals("video")) {
                    loadingNeutralVideo = false;

                    // prepareForAdShow is sent before every ad this class shows, so the game can
                    // get ready before the ad takes over.
                    callCocosFunction("prepareForAdShow", new HashMap<>());

                    FGLConnector.showNeutralAd(videoCallback, "default");
                    logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getNeutralAdNetworkName("default")), null);
                }
            }

            // Reaching here after a failed load shows the dialog only if tryPlayVideo started that
            // load; the flag is cleared in every case.
            public void onNeutralRewardedAdUnavailable(String category) {
                if(loadingNeutralVideo) {

                    showNoVideoAvailable();
                }
                loadingNeutralVideo = false;
            }
            public void onNeutralRewardedAdDismissed(String category) {}

            // The network type is read afresh instead of from pendingNeutralAdType, so a video
            // failure shows the error dialog even if no ready callback came first.
            public void onNeutralRewardedAdFailed(String category) {
                if (FGLConnector.getNeutralAdNetworkType("default").equals("survey")) {
                    return; // survey
                }
                if (FGLConnector.getNeutralAdNetworkType("default").equals("video")) {
                    showNoVideoAvailable();
                }
            }

            // Only a neutral video grants a reward. incentivizedAdCompleted logs it, records the
            // view in the 24-hour log and tells Cocos incentVideoDone.
            public void onNeutralRewardGranted(String category) {
                if(pendingNeutralAdType.equals("survey"))
                    return;     //survey

                if(pendingNeutralAdType.equals("video"))
                    incentivizedAdCompleted(videoCallback);
            }

            // If the network draws its own UI, it is shown now. Otherwise waitingVideoType
            // TYPE_SUCCESS marks a success video, and the game shows its fallback.
            public void onSuccessRewardedAdReady(String category) {
                pendingSuccessAdType = FGLConnector.getSuccessAdNetworkType("default");

                if(pendingSuccessAdType.equals("survey"))
                    return; // survey
                if (pendingSuccessAdType.equals("video")) {
                    if(FGLConnector.doesSuccessAdProvideGUI("default")) {
                        callCocosFunction("prepareForAdShow", new HashMap<>());

                        logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getSuccessAdNetworkName("default")), null);
                        // showSuccessAd receives pendingHelperAd, the numeric type that
                        // tryShowBTMAd stored, which is "0" or "1" for success ads.
                        FGLConnector.showSuccessAd(pendingHelperAd, "default");

                        // Clearing the flag keeps a later helper-ready callback from showing
                        // another ad for the same request.
                        needsToShowMediaBrix = false;
                    } else {
                        waitingVideoType = TYPE_SUCCESS;

                        // Cocos is asked to offer its own prompt; the player's acceptance arrives
                        // as tryPlayFakeBTMVideo, which then shows this waiting ad.
                        doFallbackBTM(pendingLongAdName, true);
                    }
                }
            }

            // Clearing both names means a later failed callback finds pendingHelperAd empty and
            // shows no error dialog, and a stray reward matches no zone.
            public void onSuccessRewardedAdUnavailable(String category) {
                pendingHelperAd = "";
                pendingLongAdName = "";
            }
            public void onSuccessRewardedAdDismissed(String category) {}
            // The error dialog appears only while a request is outstanding, and only once, because
            // pendingHelperAd is cleared after it is shown.
            public void onSuccessRewardedAdFailed(String category) {
                if (!pendingHelperAd.equals("")) {
                    showVideoFailed();
                    pendingHelperAd = "";
                }
            }

            // A success-ad reward is routed by pendingLongAdName. For example
            // "Android_Reward_Zone_Level" gives a gem through onAdRewardConfirmation.
            public void onSuccessRewardGranted(String category) {
                if (pendingSuccessAdType.equals("survey")) {
                    return; // survey
                }
                if(pendingSuccessAdType.equals("video")) {
                    onAdRewardConfirmation(pendingLongAdName);
                }
            }

            // Works in two modes. When needsToShowMediaBrix is set by tryShowBTMAd, the ad is
            // shown or a fallback offered at once. Otherwise this was a preload, and Cocos is only
            // told that an ad is ready.
            public void onHelperRewardedAdReady(String category) {
                pendingHelperAdType = FGLConnector.getHelperAdNetworkType("default");

                if (needsToShowMediaBrix) {
                    if (pendingHelperAdType.equals("survey")) {
                        needsToShowMediaBrix = false;
                        return; // survey
                    }
                    if (pendingHelperAdType.equals("video")) {
                        if (FGLConnector.doesHelperAdProvideGUI("default")) {
                            callCocosFunction("prepareForAdShow", new HashMap<>());

                            FGLConnector.showHelperAd(pendingHelperAd, "default");
                            logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("default")), null);
                            needsToShowMediaBrix = false;
                        } else {
                            // TYPE_HELPER marks a helper video, where the success path uses
                            // TYPE_SUCCESS.
                            waitingVideoType = TYPE_HELPER;

                            doFallbackBTM(pendingLongAdName, true);
                        }
                    }
                } else {
                    // A preloaded mystery ad reports markMysteryLoaded and clears the flag. Any
                    // other pendingLongAdName value sends adLoadBTMReady with rewardType "time",
                    // whichever zone was preloaded.
                    if (pendingLongAdName.equals("Android_Rescue_Mystery")) {
                        callCocosFunction("markMysteryLoaded", new HashMap<>());
                        needsToShowMediaBrix = false;
                    } else {
                        Map<String,String> params = new HashMap<>();
                        params.put("rewardType", "time");
                        callCocosFunction("adLoadBTMReady", params);
                    }
                }
            }

            // Only a mystery request tells Cocos that loading failed. For other zones, clearing
            // pendingHelperAd is the only effect, so no error dialog follows.
            public void onHelperRewardedAdUnavailable(String category) {
                if (pendingLongAdName.equals("Android_Rescue_Mystery")) {
                    callCocosFunction("failedMysteryLoad", new HashMap<String, String>());
                }
                pendingHelperAd = "";
            }
            public void onHelperRewardedAdDismissed(String category) {}
            public void onHelperRewardedAdFailed(String category) {
                if (!pendingHelperAd.equals("")) {
                    showVideoFailed();
                    pendingHelperAd = "";
                }
            }

            // Helper rewards are granted without checking the network type, unlike success and
            // neutral rewards. The zone is taken from pendingLongAdName as it stands when the
            // grant arrives.
            public void onHelperRewardGranted(String category) {
                onAdRewardConfirmation(pendingLongAdName);
            }

            public void onShowMoreGamesDismissed() {}
            public void onVirtualCurrencyGranted(int currencyAmount) {
                grantBeeCoins(currencyAmount);
            }
        });

        // Assigned after the ad listener but before setup(), so getContext works once the engine
        // starts and web replies can be posted.
        mContext = this;

        // Google Play sign-in is built only for players with more than 5000 experience, read from
        // the saved EXPERIENCE string. "5000" does not qualify and "5001" does. A non-numeric
        // value makes parseInt throw; the catch swallows it and mGoogleApiClient stays null.
        try {
            SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
            String exp = settings.getString("EXPERIENCE", "0");

            int experience = Integer.parseInt(exp);

            if(!triedToStartGoogle && experience > 5000) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                        .build();
                // With a saved bundle, mResolvingError keeps its earlier value, so a resolution
                // already under way is not started again; without one it is false.
                mResolvingError = savedInstanceState != null
                        && savedInstanceState
                        .getBoolean("resolving_error", false);
                triedToStartGoogle = true;
            }
        }
        catch (Exception e) {
            /* keep going */
        }

        // setup() runs before super.onCreate, so iabHelper and the engine fields are assigned
        // before the base activity starts.
        setup();

        super.onCreate(savedInstanceState);
    }

    /**
     * Asks Cocos to show its own fallback offer for a zone. Energy qualifies only when
     * isOnlyBTMAvailable is true; the level zone maps to "gem" and the score zone to "token".
     * Other zones, such as time or hint, send nothing.
     */
    private void doFallbackBTM(String adName, boolean isOnlyBTMAvailable) {
        Map<String,String> params = new HashMap<>();
        if (isOnlyBTMAvailable && adName.equals("Android_Rescue_Energy")) {
            params.put("rewardType", "energy");
            callCocosFunction("fallbackBTM", params);
        }
        else if (adName.equals("Android_Reward_Zone_Level")) {
            params.put("rewardType", "gem");
            callCocosFunction("fallbackBTM", params);
        }
        else if (adName.equals("Android_Reward_Zone_Score")) {
            params.put("rewardType", "token");
            callCocosFunction("fallbackBTM", params);
        }
    }

    /**
     * Assigns the base-class fields sContext and mHandler and runs init() and Cocos2dxHelper.init
     * here. This happens from onCreate, before super.onCreate.
     */
    private void cocosSetup() {
        sContext = this;
        mHandler = new Cocos2dxHandler(this);

        this.init();

        Cocos2dxHelper.init(this, this);
    }

    /**
     * Keeps the screen on while this window is visible, then builds billing before the engine, so
     * iabHelper is assigned before cocosSetup starts Cocos.
     */
    private void setup() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initIAP();
        cocosSetup();
    }

    /**
     * Shows a one-button dialog with the "message" value under a fixed title. It is posted to the
     * UI thread, where dialogs must be built; OK only dismisses it.
     */
    public void showPopup(Map<String, Object> params) {
        final String message = (String) params.get("message");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Mystery Society!")
                        .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows a dialog with title and message from Cocos. OK calls the Cocos function named by
     * "action" on the GL thread; NO only dismisses.
     */
    public void showPopupChoice(Map<String, Object> params) {
        final String title = (String) params.get("title");
        final String message = (String) params.get("message");
        final String action = (String) params.get("action");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface arg0, int arg1) {
                                runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null map reaches the native side as an empty parameter
                                        // string.
                                        callCocosFunction(action, null);
                                    }
                                });
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Allows another rewarded video while at least one of the ten log slots is over 24 hours old.
     * An empty slot reads as "0" and so counts as old. Ten views in the last day give false; once
     * the oldest is more than a day old, one more is allowed.
     */
    public boolean canShowAnotherIncent() {
        SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);

        Long oldParam1 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_1_KEY", "0"));
        Long oldParam2 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_2_KEY", "0"));
        Long oldParam3 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_3_KEY", "0"));
        Long oldParam4 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_4_KEY", "0"));
        Long oldParam5 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_5_KEY", "0"));
        Long oldParam6 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_6_KEY", "0"));
        Long oldParam7 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_7_KEY", "0"));
        Long oldParam8 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_8_KEY", "0"));
        Long oldParam9 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_9_KEY", "0"));
        Long oldParam10 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_10_KEY", "0"));

        // 1000*60*60*24 is 86,400,000, which fits in an int, so computing it before the cast to
        // long does not overflow.
        Long dayAgo = System.currentTimeMillis() - (long) (1000 * 60 * 60 * 24);

        return dayAgo > oldParam1
                || dayAgo > oldParam2
                || dayAgo > oldParam3
                || dayAgo > oldParam4
                || dayAgo > oldParam5
                || dayAgo > oldParam6
                || dayAgo > oldParam7
                || dayAgo > oldParam8
                || dayAgo > oldParam9
                || dayAgo > oldParam10;
    }

    /**
     * Shifts the log down one slot and puts the current time in slot 1: slot 9 goes to 10, 8 to 9,
     * and so on. The old slot 10 value is discarded. Every value is read before any write, so the
     * order of the writes below does not matter.
     */
    public void recordIncentViewed() {
        SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);

        String oldParam1 = settings.getString("INCENT_TIMESTAMP_1_KEY", "0");
        String oldParam2 = settings.getString("INCENT_TIMESTAMP_2_KEY", "0");
        String oldParam3 = settings.getString("INCENT_TIMESTAMP_3_KEY", "0");
        String oldParam4 = settings.getString("INCENT_TIMESTAMP_4_KEY", "0");
        String oldParam5 = settings.getString("INCENT_TIMESTAMP_5_KEY", "0");
        String oldParam6 = settings.getString("INCENT_TIMESTAMP_6_KEY", "0");
        String oldParam7 = settings.getString("INCENT_TIMESTAMP_7_KEY", "0");
        String oldParam8 = settings.getString("INCENT_TIMESTAMP_8_KEY", "0");
        String oldParam9 = settings.getString("INCENT_TIMESTAMP_9_KEY", "0");
        settings.getString("INCENT_TIMESTAMP_10_KEY", "0");

        // One map is reused. Each pair of puts replaces key and value just before saveValue reads
        // them, and each saveValue commits on its own.
        Map<String, Object> m = new HashMap<>();

        m.put("key","INCENT_TIMESTAMP_10_KEY"); m.put("value",oldParam9); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_9_KEY"); m.put("value",oldParam8); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_8_KEY"); m.put("value",oldParam7); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_7_KEY"); m.put("value",oldParam6); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_6_KEY"); m.put("value",oldParam5); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_5_KEY"); m.put("value",oldParam4); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_4_KEY"); m.put("value",oldParam3); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_3_KEY"); m.put("value",oldParam2); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_2_KEY"); m.put("value",oldParam1); saveValue(m);
        m.put("key","INCENT_TIMESTAMP_1_KEY"); m.put("value",String.valueOf(System.currentTimeMillis())); saveValue(m);
    }

    /**
     * Sets NO_MORE_ADS to "1", which makes hasAds return false. addCurrency and addGems call it,
     * so any coin or gem purchase turns interstitials off.
     */
    public void doNoMoreAds() {
        Map<String, Object> m = new HashMap<>();
        m.put("key","NO_MORE_ADS");
        m.put("value","1");
        saveValue(m);
    }

    public boolean hasAds() {
        SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);

        String oldParam1 = settings.getString("NO_MORE_ADS", "0");

        // Only the exact string "0", which is also the default, means ads are on; any other stored
        // value turns them off.
        return oldParam1.equals("0");
    }

    /**
     * Maps a full store id to the short pack name Cocos expects by dropping the "rollhog2" prefix,
     * so "rollhog2packregen" becomes "packregen". An unknown id sends packPurchased with an empty
     * packType.
     */
    public void packPurchased(String productId) {
        String realId = "";

        if (productId.equals("rollhog2packenergy"))
            realId = "packenergy";
        else if (productId.equals("rollhog2packenergyitems"))
            realId = "packenergyitems";
        else if (productId.equals("rollhog2packhints"))
            realId = "packhints";
        else if (productId.equals("rollhog2packchests"))
            realId = "packchests";
        else if (productId.equals("rollhog2packlevels"))
            realId = "packlevels";
        else if (productId.equals("rollhog2packcurrency"))
            realId = "packcurrency";
        else if (productId.equals("rollhog2packavatar"))
            realId = "packavatar";
        else if (productId.equals("rollhog2packregen"))
            realId = "packregen";
        else if (productId.equals("rollhog2packone"))
            realId = "packone";
        else if (productId.equals("rollhog2packtwo"))
            realId = "packtwo";
        else if (productId.equals("rollhog2packthree"))
            realId = "packthree";
        else if (productId.equals("rollhog2packlimitedkeys3"))
            realId = "packlimitedkeys3";
        else if (productId.equals("rollhog2packlimitedkeys5"))
            realId = "packlimitedkeys5";
        else if (productId.equals("rollhog2packlimitedkeys10"))
            realId = "packlimitedkeys10";
        else if (productId.equals("rollhog2packlimitedkeys15"))
            realId = "packlimitedkeys15";

        Map<String,String> params = new HashMap<>();
        params.put("packType", realId);

        callCocosFunction("packPurchased", params);
    }
    
    
    
    // handle purchases
    
    public void addCurrency(long amount)
    {
        // Runs from the purchase callback after a successful coin purchase. pendingBonus must hold
        // an integer string, since Integer.parseInt throws on null or text. The new total is
        // committed under CURRENCY and sent to Cocos with type 0 on the GL thread.
        SharedPreferences preferencesG = getSharedPreferences("DEFAULT", 0);
        String curCurrency =  preferencesG.getString("CURRENCY", "0");
        
        // add the bonus!
        int bonus = Integer.parseInt(pendingBonus);
        // Bonus is a percentage of the purchased amount, truncated to int. Bonus 10 on 15000 gives
        // (10/100)*15000 = 1500, so 16500 is added in all.
        int actualBonus = (int) ((bonus / (double) 100) * (int) amount);
        // A negative bonus percentage gives a negative result, which is clamped to 0, so the
        // player still gets the base amount.
        if (actualBonus < 0)
           {
            actualBonus = 0;
           }

        // Any currency purchase also turns interstitials off for good.
        doNoMoreAds();

        
        Long curCurrencyL = Long.parseLong(curCurrency);
        curCurrencyL += amount;
        curCurrencyL += actualBonus;
        
        SharedPreferences preferences = getSharedPreferences("DEFAULT", 0);
        // commit writes synchronously, so the new balance is on disk before Cocos hears about it.
        preferences.edit().putString("CURRENCY", String.valueOf(curCurrencyL)).commit();
        
        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(curCurrencyL));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", String.valueOf(0));
        runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                callCocosFunction("currencyPurchased", params);
            }
        });
    }
    
    /**
     * Same flow as addCurrency, but for the GEMS key and type 1 in currencyPurchased. For example
     * 44 gems with bonus 50 give (50/100)*44 = 22 extra, 66 in all.
     */
    public void addGems(long amount)
    {
        SharedPreferences preferencesG = getSharedPreferences("DEFAULT", 0);
        String curCurrency =  preferencesG.getString("GEMS", "0");
        
        // add the bonus!
        int bonus = Integer.parseInt(pendingBonus);
        int actualBonus = (int) ((bonus / (double) 100) * (int) amount);
        if (actualBonus < 0)
           {
            actualBonus = 0;
           }

        doNoMoreAds();
        
        Long curCurrencyL = Long.parseLong(curCurrency);
        curCurrencyL += amount;
        curCurrencyL += actualBonus;
        
        SharedPreferences preferences = getSharedPreferences("DEFAULT", 0);
        preferences.edit().putString("GEMS", String.valueOf(curCurrencyL)).commit();
        
        final Map<String, String> params = new HashMap<String, String>();
        params.put("newAmount", String.valueOf(curCurrencyL));
        params.put("origAmount", String.valueOf(amount));
        params.put("type", String.valueOf(1));
        runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                callCocosFunction("currencyPurchased", params);
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        callCocosFunction("pressedBack", new HashMap<String, String>());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK )
        {
            // do something on back.
            callCocosFunction("pressedBack", new HashMap<String, String>());
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Back is handled at dispatch. The first down press, with repeat count 0, sends pressedBack
     * once. Held repeats fall through to super, while the release is consumed without a message.
     * Other keys take the normal route.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                
                callCocosFunction("pressedBack", new HashMap<String, String>());
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);                                 
    }

    
    
    // achievements
    
    public void unlockAchievement(final Map<String, Object> params)
    {
        // With no client, which happens when experience is too low or a client was already built
        // in this process, the call does nothing. A client that is not connected starts sign-in
        // and retries this same call from the success handler. A failed sign-in sets
        // cancelledGooglePlayThisSession, so later calls fail at once.
        if (mGoogleApiClient != null)
        {
            if (mGoogleApiClient.isConnected())
            {
                // Cocos sends the index as a string; indexes 0 to 7 map to achievement ids in the
                // string resources, and any other value unlocks nothing. A missing value makes
                // parseInt throw.
                int index = Integer.parseInt((String) params.get("index"));
                switch (index)
                {
                    case 0:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_object_finder));
                        break;
                    }
                    case 1:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_item_dealer));
                        break;
                    }
                    case 2:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_master_collector));
                        break;
                    }
                    case 3:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_hint_collector));
                        break;
                    }
                    case 4:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_potion_addict));
                        break;
                    }
                    case 5:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_super_sleuth));
                        break;
                    }
                    case 6:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_master_of_gifts));
                        break;
                    }
                    case 7:
                    {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_beloved));
                        break;
                    }
                }
            }
            else
            {
                activateGooglePlay(new SuccessFailureHandler()
                {
                    @Override
                    public void success(Object o)
                    {
                        unlockAchievement(params);
                    }
                    @Override
                    public void failure(Object o)
                    {
                        cancelledGooglePlayThisSession = true;
                    }
                });
            }
        }
    }
    
    /**
     * Submits the score to the leaderboard for level 0 to 18, each mapped to a string resource;
     * other levels submit nothing. Sign-in and retry work as in unlockAchievement.
     */
    public void postScore(final Map<String, Object> params)
    {
        if (mGoogleApiClient != null)
        {
            if (mGoogleApiClient.isConnected())
            {
                int level = Integer.parseInt((String) params.get("level"));
                String scoreString = (String) params.get("score");
                if (scoreString == null)
                {
                    scoreString = "0";
                }

                // A missing score counts as 0, but any other non-numeric text makes parseLong
                // throw NumberFormatException to the caller.
                Long score = Long.parseLong(scoreString);

                // 19 total episodes
                switch(level)
                {
                    case 0:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_paris), score);
                        break;
                    }
                    case 1:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_london), score);
                        break;
                    }
                    case 2:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_venice), score);
                        break;
                    }
                    case 3:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_athens), score);
                        break;
                    }
                    case 4:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_berlin), score);
                        break;
                    }
                    case 5:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_istanbul), score);
                        break;
                    }
                    case 6:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_barcelona), score);
                        break;
                    }
                    case 7:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_budapest), score);
                        break;
                    }
                    case 8:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_amsterdam), score);
                        break;
                    }
                    case 9:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_kiev), score);
                        break;
                    }
                    case 10:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_new_york), score);
                        break;
                    }
                    case 11:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_rio_de_janeiro), score);
                        break;
                    }
                    case 12:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_tokyo), score);
                        break;
                    }
                    case 13:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_prague), score);
                        break;
                    }
                    case 14:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_los_angeles), score);
                        break;
                    }
                    case 15:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_mexico_city), score);
                        break;
                    }
                    case 16:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_chicago), score);
                        break;
                    }
                    case 17:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_dublin), score);
                        break;
                    }
                    case 18:
                    {
                        Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_boston), score);
                    }
                    default:
                        break;
                }
            }
            else
            {
                activateGooglePlay(new SuccessFailureHandler()
                {
                    @Override
                    public void success(Object o)
                    {
                        postScore(params);
                    }
                    @Override
                    public void failure(Object o)
                    {
                        cancelledGooglePlayThisSession = true;
                    }
                });
            }
        }
    }
    
    /**
     * Opens the leaderboard screen for level 0 to 18 with REQUEST_LEADERBOARD; other levels open
     * nothing. Its result returns through the non-sign-in branch of onActivityResult.
     */
    public void showLeaderboard(final Map<String, Object> params)
    {
        if (mGoogleApiClient != null)
        {
            if (mGoogleApiClient.isConnected())
            {
                int level = Integer.parseInt((String) params.get("level"));

                // 19 total episodes
                switch(level)
                {
                    case 0:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_paris)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 1:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_london)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 2:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_venice)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 3:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_athens)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 4:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_berlin)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 5:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_istanbul)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 6:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_barcelona)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 7:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_budapest)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 8:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_amsterdam)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 9:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_kiev)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 10:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_new_york)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 11:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_rio_de_janeiro)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 12:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_tokyo)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 13:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_prague)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 14:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_los_angeles)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 15:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_mexico_city)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 16:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_chicago)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 17:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_dublin)), REQUEST_LEADERBOARD);
                        break;
                    }
                    case 18:
                    {
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(R.string.leaderboard_boston)), REQUEST_LEADERBOARD);
                    }
                    default:
                        break;
                }
            }
            else
            {
                activateGooglePlay(new SuccessFailureHandler()
                {
                    @Override
                    public void success(Object o)
                    {
                        showLeaderboard(params);
                    }
                    @Override
                    public void failure(Object o)
                    {
                        cancelledGooglePlayThisSession = true;
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Price figure for a product id, reported to FGLConnector after a pack purchase. These figures
     * are fixed in code rather than read from the store, and unknown or null ids give 0.0.
     */
    private double getPrice(String identifier)
    {
        double result = 0.00;
        if (identifier != null)
        {
            if (identifier.equals("hog2coins15000"))
                result = 4.99;
            else if (identifier.equals("hog2coins31750"))
                result = 9.99; 
            else if (identifier.equals("hog2coins64500"))
                result = 19.99;
            else if (identifier.equals("hog2coins131250"))
                result = 39.99;
            else if (identifier.equals("hog2coins350000"))
                result = 99.99;
            else if (identifier.equals("hog2gems44"))
                result = 4.99;
            else if (identifier.equals("hog2gems93"))
                result = 9.99;
            else if (identifier.equals("hog2gems190"))
                result = 19.99;
            else if (identifier.equals("hog2gems395"))
                result = 39.99;
            else if (identifier.equals("hog2gems999"))
                result = 99.99;
            else if (identifier.equals("rollhog2packenergy"))
                result = 9.99;
            else if (identifier.equals("rollhog2packenergyitems"))
                result = 2.99;
            else if (identifier.equals("rollhog2packlevels"))
                result = 19.99;
            else if (identifier.equals("rollhog2packchests"))
                result = 9.99;
            else if (identifier.equals("rollhog2packhints"))
                result = 7.99;
            else if (identifier.equals("rollhog2packavatar"))
                result = 2.99;
            else if (identifier.equals("rollhog2packregen"))
                result = 9.99;
            else if (identifier.equals("rollhog2packcurrency"))
                result = 9.99;
            else if (identifier.equals("rollhog2packone"))
                result = 0.99;
            else if (identifier.equals("rollhog2packtwo"))
                result = 2.99;
            else if (identifier.equals("rollhog2packthree"))
                result = 9.99;
            else if (identifier.equals("rollhog2packlimitedkeys3"))
                result = 2.99;
            else if (identifier.equals("rollhog2packlimitedkeys5"))
                result = 4.99;
            else if (identifier.equals("rollhog2packlimitedkeys10"))
                result = 9.99;
            else if (identifier.equals("rollhog2packlimitedkeys15"))
                result = 14.99;
        }
        
        return result;
    }

    /**
     * Builds the product id as "rollhog2" plus packName, so "packlevels" gives
     * "rollhog2packlevels", and starts a purchase with request code 171717. If a billing call is
     * already running, nothing happens and Cocos gets no message.
     */
    public void buySalePack(Map<String, Object> params)
    {
        final Object packName = params.get("packName");
        final String identifier = "rollhog2" + packName;
        
        runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                 try
                 {
                     // mAsyncInProgress is read straight from IabHelper. An IllegalStateException
                     // from starting the flow is also caught below and ignored.
                     if (!iabHelper.mAsyncInProgress)
                     {
                         // The last argument is getUserId_2(), which returns the stored device
                         // UUID.
                         mainActivity.iabHelper.launchPurchaseFlow(mainActivity, identifier, 171717, new IabHelper.OnIabPurchaseFinishedListener() {
    
                             // Callback for when a purchase is finished
                             public void onIabPurchaseFinished(IabResult result, final Purchase info)
                             {
                                 // response 7: item already owned
                                 if (result != null && (result.isSuccess() || result.getResponse() == 7))
                                 {
                                     // Only a fresh success grants the pack and reports the price.
                                     // An already-owned result (7) grants nothing, but a returned
                                     // purchase is still consumed, so the product can be bought
                                     // again.
                                     if (result.isSuccess())
                                     {
                                         mainActivity.packPurchased(identifier);
                                         
                                         FGLConnector.reportPurchase(identifier, getPrice(identifier));
                                     }
                                     
                                     if (info != null)
                                     {
                                        // The consume result is not observed, since no listener is
                                        // passed.
                                        mainActivity.iabHelper.consumeAsync(info, null);
                                     }
                                 }
                             }
                         }, getUserId_2());
                     }
                }
                catch (java.lang.IllegalStateException e)
                {
                    
                }
            }
        });


    }

    /**
     * Reads "amount" and "bonus" from Cocos. The amount selects the product ("15000" gives
     * "hog2coins15000"), serves as the request code, and on success is credited as coins through
     * addCurrency, which applies the bonus. A failure other than already-owned sends
     * currencyNotPurchased.
     */
    public void purchaseCoins(Map<String, Object> params)
    {
        final String amount = (String) params.get("amount");
        final String identifier = "hog2coins" + amount;
        // pendingBonus is assigned here, before the busy check below, and read when the purchase
        // callback runs.
        pendingBonus = (String) params.get("bonus");
        
        runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                 try
                 {
                     if (!mainActivity.iabHelper.mAsyncInProgress)
                     {
                         iabHelper.launchPurchaseFlow(mainActivity, identifier, Integer.parseInt(amount), new IabHelper.OnIabPurchaseFinishedListener() {
    
                             // Callback for when a purchase is finished
                             public void onIabPurchaseFinished(IabResult result, final Purchase info)
                             {
                                 // response 7: item already owned
                                 if (!result.isSuccess() && result.getResponse() != 7)
                                 {
                                    runOnGLThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
                                        }
                                    });
                                 }                    
                                 else
                                 {
                                     // Already-owned (7) lands here as well: no coins are added,
                                     // but a returned purchase is consumed so the product can be
                                     // bought again.
                                     if (result.isSuccess())
                                     {
                                         mainActivity.addCurrency(Integer.parseInt(amount));
                                     }
                                     
                                     if (info != null)
                                     {
                                        mainActivity.iabHelper.consumeAsync(info, null);
                                     }
                                 }
                             }
                         }, getUserId_2());
                     }
                }
                catch (java.lang.IllegalStateException e)
                {
                    
                }
            }
        });
    }
    
    /**
     * Same flow as purchaseCoins with the "hog2gems" prefix, so "93" gives "hog2gems93"; gems are
     * credited through addGems.
     */
    public void purchaseGems(Map<String, Object> params)
    {
        final String amount = (String) params.get("amount");
        final String identifier = "hog2gems" + amount;
        pendingBonus = (String) params.get("bonus");
        
        runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                 try
                 {
                     if (!iabHelper.mAsyncInProgress)
                     {
                         mainActivity.iabHelper.launchPurchaseFlow(mainActivity, identifier, Integer.parseInt(amount), new IabHelper.OnIabPurchaseFinishedListener() {
    
                             // Callback for when a purchase is finished
                             public void onIabPurchaseFinished(IabResult result, final Purchase info)
                             {
                                 // response 7: item already owned
                                 if (!result.isSuccess() && result.getResponse() != 7)
                                 {
                                    runOnGLThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
                                        }
                                    });
                                 }                    
                                 else
                                 {
                                     if (result.isSuccess())
                                     {
                                         mainActivity.addGems(Integer.parseInt(amount));
                                     }
                                     
                                     if (info != null)
                                     {
                                        mainActivity.iabHelper.consumeAsync(info, null);
                                     }
                                 }
                             }
                         }, getUserId_2());
                     }
                }
                catch (java.lang.IllegalStateException e)
                {
                    
                }
            }
        });
    }

    /**
     * Stores whatever key and value Cocos sends, committing synchronously. The JSON value must be
     * a string, since a number makes the String cast throw. A missing value puts null, which the
     * Editor treats as removing the key.
     */
    public void saveValue(Map<String, Object> args) {      
        String key = (String) args.get("key");
        String value = (String) args.get("value");
        SharedPreferences settings = getSharedPreferences("DEFAULT",Context.MODE_PRIVATE);
        settings.edit().putString(key, value).commit();
    }

    public void logEmail() {
    }
    
    public void logData(final Map<String, Object> args) {     
        logAction((String) args.get("action"), (String) args.get("trackingCode"), null);
    }

    /**
     * User id and device id are the same stored UUID; see getDeviceId_2.
     */
    private String getUserId_2()
    {
        return getDeviceId_2();
    }

    /**
     * Returns the stored UUID, creating and saving one on first use. synchronized keeps two
     * threads, such as concurrent logAction workers, from both finding no id and storing different
     * ones. Clearing app data produces a new id, and with it a new A/B group.
     */
    private synchronized String getDeviceId_2() {
        SharedPreferences settings;
        settings = getSharedPreferences("DEFAULT",Context.MODE_PRIVATE);
        // A fresh UUID is built as the getString default on every call but is kept only when no id
        // is stored yet. The id is written back each time.
        String deviceId = settings.getString("DEVICE_ID", generatedUUID());
        settings.edit().putString("DEVICE_ID", deviceId).commit();
        return deviceId;
    }

    private String generatedUUID() {
        UUID idOne = UUID.randomUUID();
        return idOne.toString();
    }
    // Posts a tracking event to the log server on a background thread.
    private void logAction(final String action, final String trackingCode, final Map<String, String> extraparams) {
        new Thread(){

                public void run(){
                    HttpClient httpclient = new DefaultHttpClient();
                    // The body is a JSON object with action, trackingCode, the fixed app id, and
                    // the stored UUID under both deviceId and userId.
                    HttpPost httppost = new HttpPost(serverUrl("http://api.telemetry.example/log/logpost"));
                    httppost.addHeader("Content-Type", "application/json");
                    httppost.addHeader("Accept","application/json");

                    try {
                        Map<String,Object> jsonparams = new HashMap<>();
                        jsonparams.put("action", action);
                        jsonparams.put("trackingCode", trackingCode);
                        jsonparams.put("appId", "hog2-and");
                        jsonparams.put("deviceId", getDeviceId_2());
                        jsonparams.put("userId", getUserId_2());

                        ObjectMapper mapper = new ObjectMapper();
                        String params = mapper.writeValueAsString(jsonparams);


                        httppost.setEntity(new StringEntity(params, "UTF-8"));
                        // The caller gets no result. An IOException is only printed, and the
                        // thread ends.
                        HttpResponse response = httpclient.execute(httppost);

                        // The response body is not read.
                        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }}.start();
    }

    /**
     * Sends every saved value to Cocos in one setStartUpValues message, using each key's default
     * when nothing is saved, so a fresh install gets ENERGY "50" and CURRENCY "0". It also clears
     * the first-run flag: the first call reports IS_FIRST "1" and writes "0", so every later call,
     * even in the same session, reports "0".
     */
    public void requestValues() {
        SharedPreferences settings = getSharedPreferences("DEFAULT",Context.MODE_PRIVATE);
        String coins = settings.getString("CURRENCY", "0");
        String soundon = settings.getString("SOUND_ON", "1");
        String musicon = settings.getString("MUSIC_ON", "1");
        String energy = settings.getString("ENERGY", "50");
        String username = settings.getString("USER_NAME", "NONE");
        String usericon = settings.getString("USER_ICON", "-1");
        String energyTimestamp = settings.getString("ENERGY_TIMESTAMP", "-1");
        String items = settings.getString("ITEMS", "0,0:0_0,1:0");
        String quests = settings.getString("QUESTS", "0,0,0");
        String completedQuests = settings.getString("COMPLETED_QUESTS", "-1");
        String highScores = settings.getString("HIGH_SCORES", "0,0");
        String levelModes = settings.getString("LEVEL", "0,0");
        String bonuses = settings.getString("BONUSES", "energyregen:0,0_gold:0,0");
        String newUserFlow = settings.getString("NEW_USER_FLOW", "0");
        String mastery = settings.getString("MASTERY", "0,0:1,0");
        String heartExperience = settings.getString("HEART_EXPERIENCE_VALUE", "0");

        String userFurniture = settings.getString("USER_FURNITURE_VALUE", "0,100:28,0");
        String userFurnitureOwned = settings.getString("USER_FURNITURE_OWNED_VALUE", "0,1:28,1");
        String userFurnitureCollect = settings.getString("USER_FURNITURE_COLLECT_VALUE", "0,0:28,0");
        String friendFurnitureCollect = settings.getString("FRIEND_FURNITURE_COLLECT_VALUE", "aaaaaaaa:0,0_aaaaaaab:0,0");
        String furnitureCollected = settings.getString("FURNITURE_COLLECTED", "0");
        String friendFurnitureCollected = settings.getString("FRIEND_FURNITURE_COLLECTED", "0");




        String experience = settings.getString("EXPERIENCE", "0");
        String gems = settings.getString("GEMS", "0");
        // Some entries are fixed rather than read: USE_SMALL_BUTTONS and LOAD_ANDROID are "0",
        // RUNTIME is "goog" and IS_HI_RES is "0".
        String useSmallButtons = "0";

        String isReviewed = settings.getString("IS_REVIEWED", "0");
        String lastReviewTimestamp = settings.getString("LAST_REVIEW_TIMESTAMP", "0");
        String buyBonus =settings.getString("BUY_BONUS", "0");
        String currentSaleTimestamp =settings.getString("CURRENT_SALE_END_TIMESTAMP", "0");
        String lastPurchase =settings.getString("LAST_PURCHASE_TIMESTAMP", "0");
        
        String isFacebookPosted = settings.getString("IS_FACEBOOK_POSTED", "0");
        String isFacebookInvited = settings.getString("IS_FACEBOOK_INVITED", "0");
        String pendingfriendrequests = settings.getString("PENDING_FRIEND_REQUESTS_VALUE", "-1");
        String pendinggiftrequests = settings.getString("PENDING_GIFT_REQUESTS_VALUE", "-1");
        String pendinggiftreceives = settings.getString("PENDING_GIFT_RECEIVES_VALUE", "-1");
        String friends = settings.getString("FRIENDS_VALUE", "-1");
        String fourfriends = settings.getString("FOUR_FRIENDS_VALUE", "-1");
        String bapiGets = settings.getString("BAPI_GET","-1");


        String giftRequestCount = settings.getString("GIFT_REQUEST_COUNT", "0");
        String giftCount = settings.getString("GIFT_COUNT", "0");
        
        
        String lastDailyBonusTimestamp = settings.getString("LAST_DAILY_BONUS_TIMESTAMP", "0");
        String lastDailyGameTimestamp = settings.getString("LAST_DAILY_GAME_TIMESTAMP", "0");
        String currentDailyBonusNumber = settings.getString("CURRENT_DAILY_BONUS_NUMBER", "0");
        
        
        String minigameHighScores = settings.getString("MINIGAME_HIGH_SCORES", "0,0");
        String minigameMastery = settings.getString("MASTERY_MINIGAME", "0,0:1,0");

        String tokens = settings.getString("TOKENS", "0");

        String buyTimestamps = settings.getString("BUY_TIMESTAMPS_LOCAL_VALUE", "_");
        String buyIsCoins = settings.getString("BUY_IS_COINS_LOCAL_VALUE", "_");
        String buyOrigAmounts = settings.getString("BUY_ORIG_AMOUNTS_LOCAL_VALUE", "_");
        String buyBoughtBonuses = settings.getString("BUY_BOUGHT_BONUSES_LOCAL_VALUE", "_");

        String buyPackTimestamps = settings.getString("BUY_PACK_TIMESTAMPS_LOCAL_VALUE", "_");
        String buyPackNames = settings.getString("BUY_PACK_NAMES_LOCAL_VALUE", "_");

        String activeSaleSet = settings.getString("ACTIVE_SALE_SET_LOCAL_VALUE", "-1");
        String activeSaleSetEndTimestamp = settings.getString("ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE", "-1");
        String activeSalePack = settings.getString("ACTIVE_SALE_PACK_LOCAL_VALUE", "-1");
        String activeSalePackEndTimestamp = settings.getString("ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE", "-1");

        String activeSaleKeyPackEndTimestamp  = settings.getString("ACTIVE_SALE_KEY_PACK_END_TIMESTAMP_LOCAL_VALUE", "-1");
        String activeSaleKeyPackAmount  = settings.getString("ACTIVE_SALE_KEY_PACK_LOCAL_AMOUNT", "-1");
        String activeSaleKeyPackValue  = settings.getString("ACTIVE_SALE_KEY_PACK_LOCAL_VALUE", "-1");
        String activeSaleKeyPackBestAmount  = settings.getString("ACTIVE_SALE_KEY_PACK_LOCAL_BEST_AMOUNT", "-1");
        String activeSaleKeyPackBestValue  = settings.getString("ACTIVE_SALE_KEY_PACK_LOCAL_BEST_VALUE", "-1");


        // The A/B test group this user is in.
        String abTestGroup = getAbTestGroup();

        String boughtEnergyPack = settings.getString("BOUGHT_ENERGY_PACK_VALUE", "0");
        String boughtLevelPack = settings.getString("BOUGHT_LEVEL_PACK_VALUE", "0");
        String boughtAvatarPack = settings.getString("BOUGHT_AVATAR_PACK_VALUE", "0");
        String boughtRegenPack = settings.getString("BOUGHT_REGEN_PACK_VALUE", "0");


        String hasPlayedTimeLimit = settings.getString("HAS_PLAYED_TIME_LIMIT", "0");

        String soloContestStartTimestamp = settings.getString("SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE", "-1");
        String soloContestFindCount = settings.getString("SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE", "0");
        String soloContestGrandPrize = settings.getString("SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE", "0");

        String exploreCountValue = settings.getString("EXPLORE_COUNT_VALUE", "0");
        String tradesCountValue = settings.getString("TRADES_COUNT_VALUE", "0");
        String hintsUsedValue = settings.getString("HINTS_USED_VALUE", "0");
        String potionsUsedValue = settings.getString("POTIONS_USED_VALUE", "0");
        String giftedCountValue = settings.getString("GIFTED_COUNT_VALUE", "0");
        String acceptedGiftCountValue = settings.getString("ACCEPTED_GIFTED_COUNT_VALUE", "0");
        String claimedAchievementRewards = settings.getString("CLAIMED_ACHIEVEMENT_REWARDS_VALUE", "0,0");

        String xpromoPairs = settings.getString("XPROMO_PAIR_LIST", "_");

        String traderMastery = settings.getString("MASTERY_TRADER", "0,0:1,0");

        String vipList = settings.getString("VIP_LIST", "_");
        String coinsBought = settings.getString("COINS_BOUGHT", "0");
        String gemsBought = settings.getString("GEMS_BOUGHT", "0");

        String currentLocale = settings.getString("CURRENT_LOCALE", "0");

        String friendsHighScores = settings.getString("FRIENDS_HIGH_SCORES_VALUE", "-1");

        String facebookFriends = settings.getString("FACEBOOK_FRIENDS_VALUE", "-1");
        String facebookFriendsHighScores = settings.getString("FACEBOOK_FRIENDS_HIGH_SCORES_VALUE_", "-1");

        String locationStaffingHelps = settings.getString("LOCATION_STAFFING_HELPS", "-1");

        String userRealName = settings.getString("USER_REAL_NAME", "_");
        String userPicture = settings.getString("USER_PICTURE", "_");

        String isLevelFixApplied = settings.getString("IS_LEVEL_FIX_APPLIED", "0");

        //android save flag
        String loadAndroid = "0";
        // Read before the "0" is written below, so this message carries the value as it was before
        // the call.
        String isFirst = settings.getString("IS_FIRST", "1");

        // Remembers on the activity whether this is the first start.
        isFirstBool = isFirst.equals("1");

        String runtime = "goog";

        //hi res flag
        String ishires = "0";

        //this sets that it's no longer first time set up!
        settings.edit().putString("IS_FIRST", "0").commit();

        // Keys here match the preference key names, and Cocos reads each value under the same name
        // that saveValue later writes back.
        Map<String, String> params = new HashMap<>();
        params.put("CURRENCY", coins);
        params.put("SOUND_ON", soundon);
        params.put("MUSIC_ON", musicon);
        params.put("USER_NAME", username);
        params.put("USER_ICON", usericon);
        params.put("PENDING_FRIEND_REQUESTS_VALUE", pendingfriendrequests);
        params.put("PENDING_GIFT_REQUESTS_VALUE", pendinggiftrequests);
        params.put("PENDING_GIFT_RECEIVES_VALUE", pendinggiftreceives);
        params.put("FRIENDS_VALUE", friends);        
        params.put("FOUR_FRIENDS_VALUE", fourfriends);
        params.put("BAPI_GET", bapiGets);
        params.put("ENERGY", energy);
        params.put("ENERGY_TIMESTAMP", energyTimestamp);
        params.put("MASTERY", mastery);
        params.put("ITEMS", items);
        params.put("QUESTS", quests);
        params.put("COMPLETED_QUESTS", completedQuests);
        params.put("HIGH_SCORES", highScores);
        params.put("LEVEL", levelModes);
        params.put("EXPERIENCE", experience);
        params.put("GEMS", gems);
        params.put("IS_FIRST", isFirst);
        params.put("BONUSES", bonuses);        
        params.put("NEW_USER_FLOW", newUserFlow);
        params.put("LAST_REVIEW_TIMESTAMP",lastReviewTimestamp);
        params.put("IS_REVIEWED",isReviewed);
        params.put("IS_FACEBOOK_INVITED",isFacebookInvited);
        params.put("IS_FACEBOOK_POSTED",isFacebookPosted);
        params.put("GIFT_REQUEST_COUNT", giftRequestCount);
        params.put("GIFT_COUNT", giftCount);
        params.put("USE_SMALL_BUTTONS", useSmallButtons);
        params.put("RUNTIME", runtime);
        params.put("LOAD_ANDROID", loadAndroid);        
        params.put("BUY_BONUS",buyBonus);
        params.put("CURRENT_SALE_END_TIMESTAMP",currentSaleTimestamp);
        params.put("LAST_PURCHASE_TIMESTAMP",lastPurchase);
        params.put("LAST_DAILY_BONUS_TIMESTAMP", lastDailyBonusTimestamp);
        params.put("LAST_DAILY_GAME_TIMESTAMP", lastDailyGameTimestamp);
        params.put("CURRENT_DAILY_BONUS_NUMBER", currentDailyBonusNumber);

        params.put("MASTERY_MINIGAME", minigameMastery);
        params.put("MINIGAME_HIGH_SCORES", minigameHighScores);
        params.put("TOKENS", tokens);

        params.put("BUY_TIMESTAMPS_LOCAL_VALUE", buyTimestamps);
        params.put("BUY_IS_COINS_LOCAL_VALUE", buyIsCoins);
        params.put("BUY_ORIG_AMOUNTS_LOCAL_VALUE", buyOrigAmounts);
        params.put("BUY_BOUGHT_BONUSES_LOCAL_VALUE", buyBoughtBonuses);

        params.put("BUY_PACK_TIMESTAMPS_LOCAL_VALUE", buyPackTimestamps);
        params.put("BUY_PACK_NAMES_LOCAL_VALUE", buyPackNames);


        params.put("ACTIVE_SALE_SET_LOCAL_VALUE", activeSaleSet);
        params.put("ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE", activeSaleSetEndTimestamp);
        params.put("ACTIVE_SALE_PACK_LOCAL_VALUE", activeSalePack);
        params.put("ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE", activeSalePackEndTimestamp );

        params.put("ACTIVE_SALE_KEY_PACK_END_TIMESTAMP_LOCAL_VALUE", activeSaleKeyPackEndTimestamp);
        params.put("ACTIVE_SALE_KEY_PACK_LOCAL_AMOUNT", activeSaleKeyPackAmount);
        params.put("ACTIVE_SALE_KEY_PACK_LOCAL_VALUE", activeSaleKeyPackValue);
        params.put("ACTIVE_SALE_KEY_PACK_LOCAL_BEST_AMOUNT", activeSaleKeyPackBestAmount);
        params.put("ACTIVE_SALE_KEY_PACK_LOCAL_BEST_VALUE", activeSaleKeyPackBestValue);

        params.put("AB_TEST_GROUP", abTestGroup);

        params.put("BOUGHT_ENERGY_PACK_VALUE", boughtEnergyPack);
        params.put("BOUGHT_LEVEL_PACK_VALUE", boughtLevelPack);
        params.put("BOUGHT_AVATAR_PACK_VALUE", boughtAvatarPack);
        params.put("BOUGHT_REGEN_PACK_VALUE", boughtRegenPack);


        params.put("HAS_PLAYED_TIME_LIMIT", hasPlayedTimeLimit);
        params.put("SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE", soloContestStartTimestamp);
        params.put("SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE", soloContestFindCount);
        params.put("SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE", soloContestGrandPrize);

        params.put("EXPLORE_COUNT_VALUE", exploreCountValue);
        params.put("TRADES_COUNT_VALUE", tradesCountValue);
        params.put("HINTS_USED_VALUE", hintsUsedValue);
        params.put("POTIONS_USED_VALUE", potionsUsedValue);
        params.put("GIFTED_COUNT_VALUE", giftedCountValue);
        params.put("ACCEPTED_GIFTED_COUNT_VALUE", acceptedGiftCountValue);
        params.put("CLAIMED_ACHIEVEMENT_REWARDS_VALUE", claimedAchievementRewards);

        params.put("XPROMO_PAIR_LIST", xpromoPairs);

        params.put("MASTERY_TRADER", traderMastery);

        params.put("VIP_LIST", vipList);

        params.put("COINS_BOUGHT", coinsBought);
        params.put("GEMS_BOUGHT", gemsBought);

        params.put("CURRENT_LOCALE", currentLocale);
        
        params.put("FRIENDS_HIGH_SCORES_VALUE", friendsHighScores);

        params.put("FACEBOOK_FRIENDS_VALUE", facebookFriends);
        params.put("FACEBOOK_FRIENDS_HIGH_SCORES_VALUE_", facebookFriendsHighScores);

        params.put("LOCATION_STAFFING_HELPS", locationStaffingHelps);

        params.put("USER_REAL_NAME", userRealName);
        params.put("USER_PICTURE", userPicture);
        params.put("IS_HI_RES", ishires);

        params.put("IS_LEVEL_FIX_APPLIED", isLevelFixApplied);

        params.put("HEART_EXPERIENCE_VALUE", heartExperience);

        params.put("USER_FURNITURE_VALUE", userFurniture);
        params.put("USER_FURNITURE_OWNED_VALUE", userFurnitureOwned);
        params.put("FRIEND_FURNITURE_COLLECT_VALUE", friendFurnitureCollect);
        params.put("USER_FURNITURE_COLLECT_VALUE", userFurnitureCollect);
        params.put("FURNITURE_COLLECTED", furnitureCollected);
        params.put("FRIEND_FURNITURE_COLLECTED", friendFurnitureCollected);

        // Sent on the calling thread rather than posted to the GL thread.
        callCocosFunction("setStartUpValues", params);

    }


    public String getAbTestGroup() {
        // Number of A/B test groups.
        int numGroups = 48;
        int hashCode = getUserId_2().hashCode();
        // The result runs from 0 to 47. String.hashCode can be negative and % keeps the sign of
        // the dividend, so the sign is dropped: hashes of -50 and 50 both give "2". The group
        // stays the same for a device only as long as DEVICE_ID stays stored.
        return Integer.toString(Math.abs(hashCode % numGroups));
    }


    /**
     * Flattens the map into key=value pairs joined by "|", so {rewardType: energy} becomes
     * "rewardType=energy". With several keys, their order follows HashMap iteration. Nothing is
     * escaped, so a "|" or "=" inside a value cannot be told apart from a separator. A null or
     * empty map sends an empty string.
     */
    public void callCocosFunction(String methodName, Map<String,String> paramsMap){
        String params = "";
        if(paramsMap != null){
            for(String key : paramsMap.keySet()){
                params += key + "=" + paramsMap.get(key) + "|";
            }
        }

        // Drops the trailing "|" that the loop leaves after the last pair.
        if(params.length() > 0){params = params.substring(0,params.length()-1);}
        // The native call runs on whatever thread called this method; callers that need the GL
        // thread wrap the call in runOnGLThread themselves.
        receiveMessageFromJava(methodName, params);
    }

    /**
     * Parses the JSON object from native code into a map. Any parse error, including a null or
     * empty string, yields an empty map, so dispatch still runs and every lookup returns null.
     * Numbers stay numbers and nested JSON stays maps or lists, so the handlers' (String) casts
     * need string values.
     */
    public static Map<String,Object> parseParams(String params){
        ObjectMapper mapper = new ObjectMapper();
        Map<String,Object> myMap;
        try{
            myMap = mapper.readValue(params, Map.class);
        } catch (Exception e) {
            myMap = new HashMap<String, Object>();
        }
        return myMap;
    }


    public String getUserName(){
        // These getters return null when nothing has been saved.
        SharedPreferences prefs = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
        return prefs.getString("USER_NAME",null);
    }

    public String getUserKey(){
        SharedPreferences prefs = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
        return prefs.getString("USER_KEY",null);
    }

    /**
     * Maps a type code to the endpoint name appended to the backend base path. Codes not listed,
     * such as "19", give null.
     */
    public String getEndpointForType(String type){
        if(type.equals("0")){return "get_new_friends";}
        if(type.equals("1")){return "get_pending_gifts";}
        if(type.equals("2")){return "get_pending_invites";}
        if(type.equals("3")){return "get_four_friends";}
        if(type.equals("4")){return "confirm_invite";}
        if(type.equals("5")){return "confirm_gift";}
        if(type.equals("6")){return "send_friend_request";}
        if(type.equals("7")){return "send_gift";}
        if(type.equals("8")){return "get_username";}
        if(type.equals("9")){return "update_user";}
        if(type.equals("10")){return "refresh_friends";}
        if(type.equals("11")){return "send_gift_request";}
        if(type.equals("12")){return "confirm_gift_request";}
        if(type.equals("13")){return "get_support_tickets";}
        if(type.equals("14")){return "connect_user_id";}
        if(type.equals("15")){return "update_daily_fulfillment";}
        if(type.equals("16")){return "check_foreign_daily_fulfillment";}
        if(type.equals("17")){return "get_time";}
        if(type.equals("18")){return "update_user_v3";}
        if(type.equals("20")){return "update_user_furniture";}
        if(type.equals("21")){return "get_user_furniture";}
        if(type.equals("22")){return "get_event";}
        return null;
    }

    /**
     * Builds the parameters for a type code. Most types send the stored userName and key, plus
     * param1 to param3 renamed per endpoint, for example bapiId, friendNames or iconId. Every
     * request gets appId and v = "3". Type 18 is posted as JSON; every other type goes out as GET
     * query parameters. The reply reaches Cocos tagged with the caller's "index".
     */
    public void makeWebRequest(Map<String,Object> params){
        String type = (String) params.get("type");
        String endpoint = getEndpointForType(type);
        // An unknown type sends nothing and reports nothing back, not even processWebFailure.
        if(endpoint != null){
            String index = (String) params.get("index");
            String param1 = (String) params.get("param1");
            String param2 = (String) params.get("param2");
            String param3 = (String) params.get("param3");

            Map<String,Object> paramsMap = new HashMap<String,Object>();
            paramsMap.put("appId","YOUR_APP_ID");

            if(type.equals("0")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("1")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("2")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("3")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("4")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("bapiId",param1);
            } else if(type.equals("5")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("bapiId",param1);
            } else if(type.equals("6")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("friendNames",param1);
            } else if(type.equals("7")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("friendNames",param1);
                paramsMap.put("giftId",param2);
            } else if(type.equals("8")){
            } else if(type.equals("9")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("iconId",param1);
                paramsMap.put("level",param2);
                paramsMap.put("vip",param3);
                // h0 to h7 are copied as given. A missing one is stored as null, which
                // doWebRequest turns into the text "null" in the URL through String.valueOf. A
                // null userName or key is sent the same way.
                paramsMap.put("h0",(String) params.get("h0"));
                paramsMap.put("h1",(String) params.get("h1"));
                paramsMap.put("h2",(String) params.get("h2"));
                paramsMap.put("h3",(String) params.get("h3"));
                paramsMap.put("h4",(String) params.get("h4"));
                paramsMap.put("h5",(String) params.get("h5"));
                paramsMap.put("h6",(String) params.get("h6"));
                paramsMap.put("h7",(String) params.get("h7"));
            } else if(type.equals("18")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("iconId",param1);
                paramsMap.put("level",param2);
                paramsMap.put("vip",param3);
                // highScores arrives as one comma-separated string and is split into a list, so
                // "120,0,35" becomes ["120","0","35"] in the JSON body. A missing value throws
                // NullPointerException on split.
                String hs = (String) params.get("highScores");
                List<String> highScores = Arrays.asList(hs.split(","));
                paramsMap.put("highScores",highScores);
            } else if(type.equals("10")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("friendNames",param1);
            } else if(type.equals("11")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("friendName",param1);
                paramsMap.put("subIndex",param2);
            } else if(type.equals("12")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("bapiId",param1);
            } else if(type.equals("13")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("14")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("foreignAppId",param1);
                paramsMap.put("foreignUserName",param2);
            } else if(type.equals("15")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("16")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("foreignAppId",param1);
                paramsMap.put("foreignUserName",param2);
            } else if(type.equals("17")){

            } else if(type.equals("20")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("userFurniture",param1);
            } else if(type.equals("22")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
            } else if(type.equals("21")){
                paramsMap.put("userName",getUserName());
                paramsMap.put("key",getUserKey());
                paramsMap.put("targetUserName",param1);
            }

            // v is put last, but its place in a GET URL follows HashMap iteration order, not
            // insertion order.
            paramsMap.put("v","3");


            // Only type 18 uses POST, which carries the highScores list as a JSON array; a query
            // string could not.
            if(type.equals("18")){
                doPostWebRequest(endpoint,paramsMap,index);
            } else {
                doWebRequest(endpoint,paramsMap,index);
            }

        }
    }






    /**
     * Stores the username and secret key that Cocos received from the backend in one commit.
     * getUserName and getUserKey read them back for every authenticated request. A missing field
     * stores null, which removes that key.
     */
    public void saveUserDetails(Map<String,Object> params){
        String username = (String) params.get("username");
        String key = (String) params.get("secretkey");
        SharedPreferences prefs = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
        prefs.edit().putString("USER_NAME", username).putString("USER_KEY",key).commit();
    }



    /**
     * Posts the parameters as a JSON body to the backend base path plus endpoint, on a new thread.
     * A reply is sent to Cocos as processWebResponse with the caller's index as requestId.
     * Transport errors and HTML replies send processWebFailure instead.
     */
    public void doPostWebRequest(String endpoint,final Map<String,Object> params,final String index){
        final String url = serverUrl("https://api.game-backend.example/bapi/");
        final String finalUrl = url + endpoint;

        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(finalUrl);
                httppost.addHeader("Content-Type", "application/json");

                // The parameters are copied into a raw map on the worker thread just before
                // serialising.
                Map updatedParams = new HashMap();

                for(String key : params.keySet()){
                    updatedParams.put(key,params.get(key));
                }

                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(updatedParams), "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    String responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // An empty reply becomes "_", so the flattened message always has a value;
                    // sendWebFailure uses the same placeholder.
                    if(responseResult.equals("")){
                        responseResult = "_";
                    }
                    // A body containing "<html>" is thrown as an IOException so it takes the
                    // failure path below. The HTTP status code is not checked, so any other body
                    // counts as a response.
                    if(responseResult.contains("<html>")){
                        throw new IOException("Bad response from server");
                    }
                    final Map<String,String> callbackParams = new HashMap<String,String>();
                    callbackParams.put("requestId",index);
                    callbackParams.put("response",responseResult);
                    // The reply is posted to the main thread through the looper of getContext(),
                    // which must therefore be set.
                    Handler uiHandler = new Handler(getContext().getMainLooper());
                    uiHandler.post(new Runnable() { // This runs on the UI thread
                        @Override
                        public void run() {
                            callCocosFunction("processWebResponse", callbackParams);
                        }
                    });
                } catch (ClientProtocolException e) {
                    sendWebFailure(index);
                } catch (IOException e) {
                    sendWebFailure(index);
                }
            }
        };
        thread.start();
    }

    /**
     * Reports the failed request to Cocos as processWebFailure, with "_" as its response. Failures
     * reach Cocos on the UI thread too, like processWebResponse.
     */
    private void sendWebFailure(String index) {
        final Map<String,String> fparams = new HashMap<String,String>();
        fparams.put("requestId",index);
        fparams.put("response","_");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callCocosFunction("processWebFailure", fparams);
            }
        });
    }

    public void doWebRequest(String endpoint, Map<String,Object> params, final String index){
        final String url = serverUrl("https://api.game-backend.example/bapi/");
        String compositeUrl = url + endpoint;
        int i = 0;

        // Builds the query string: the first key gets "?" and later keys "&". Each value goes
        // through String.valueOf and is URL-encoded as UTF-8, so "a b" is sent as "a+b". Keys are
        // appended without encoding.
        for(String key : params.keySet()){
            if(i == 0){
                compositeUrl += "?";
            } else {
                compositeUrl += "&";
            }
            compositeUrl += key;
            compositeUrl += "=";
            try {
                compositeUrl += URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                compositeUrl += params.get(key);
            }
            i++;
        }

        // The URL is complete before the thread starts; reply handling then matches
        // doPostWebRequest.
        final String finalUrl = compositeUrl;

        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(finalUrl);
                try {
                    HttpResponse response = httpclient.execute(httpget);
                    String responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                    if(responseResult.equals("")){
                        responseResult = "_";
                    }
                    if(responseResult.contains("<html>")){
                        throw new IOException("Bad response from server");
                    }
                    final Map<String,String> callbackParams = new HashMap<String,String>();
                    callbackParams.put("requestId",index);
                    callbackParams.put("response",responseResult);
                    Handler uiHandler = new Handler(getContext().getMainLooper());
                    uiHandler.post(new Runnable() { // This runs on the UI thread
                        @Override
                        public void run() {
                            callCocosFunction("processWebResponse", callbackParams);
                        }
                    });
                } catch (ClientProtocolException e) {
                    sendWebFailure(index);
                } catch (IOException e) {
                    sendWebFailure(index);
                }
            }
        };
        thread.start();
    }




    /**
     * Entry point called from native code with a method name and a JSON string. The JSON is parsed
     * once and the call dispatched by exact name to an instance method on mainActivity. Unknown
     * names are ignored. Each handler runs on the calling thread, so handlers that build dialogs
     * post to the UI thread themselves.
     */
    public static void receiveMessage(String methodName, String params){
        Map<String,Object> paramsMap = parseParams(params);
        if(methodName.equals("requestValues")){
            mainActivity.requestValues();
        } else if(methodName.equals("showPopup")){
            mainActivity.showPopup(paramsMap);
        } else if(methodName.equals("showPopupChoice")){
            mainActivity.showPopupChoice(paramsMap);
        } else if(methodName.equals("saveValue")){
            mainActivity.saveValue(paramsMap);
        } else if(methodName.equals("purchaseCoins")){
            mainActivity.purchaseCoins(paramsMap);
        } else if(methodName.equals("buySalePack")){
            mainActivity.buySalePack(paramsMap);
        } else if(methodName.equals("purchaseGems")){
            mainActivity.purchaseGems(paramsMap);
        } else if(methodName.equals("logData")){
            mainActivity.logData(paramsMap);
        } else if(methodName.equals("makeWebRequest")){
            mainActivity.makeWebRequest(paramsMap);
        } else if(methodName.equals("saveUserDetails")){
            mainActivity.saveUserDetails(paramsMap);
        } else if(methodName.equals("refreshLocalNotifs")){
            mainActivity.refreshLocalNotifs(paramsMap);
        } else if(methodName.equals("postScore")){
            mainActivity.postScore(paramsMap);
        } else if(methodName.equals("showLeaderboard")){
            mainActivity.showLeaderboard(paramsMap);
        } else if(methodName.equals("unlockAchievement")){
            mainActivity.unlockAchievement(paramsMap);
        } else if(methodName.equals("closeApp")){
            mainActivity.closeApp();
        } else if(methodName.equals("showFriendPicker")){
            mainActivity.showFriendPicker(paramsMap);
        } else if(methodName.equals("shareWallpost")){
            mainActivity.shareWallpost(paramsMap);
        } else if(methodName.equals("scheduleSaleReminder")){
            mainActivity.scheduleSaleReminder(paramsMap);
        } else if(methodName.equals("cancelSaleReminders")){
            mainActivity.cancelSaleReminders(paramsMap);
        } else if(methodName.equals("linkToXPromoApp")){
            mainActivity.linkToXPromoApp(paramsMap);
        } else if(methodName.equals("reviewRedirect")){
            mainActivity.reviewRedirect(paramsMap);
        } else if(methodName.equals("showAd")){
            mainActivity.showAd(paramsMap);
        } else if(methodName.equals("tryPlayVideo")){
            mainActivity.tryPlayVideo(paramsMap);
        } else if(methodName.equals("scheduleDailyBonusNotif")){
            mainActivity.scheduleDailyBonusNotif(paramsMap);
        } else if(methodName.equals("tryShowBTMAd")){
            mainActivity.tryShowBTMAd(paramsMap);
        } else if(methodName.equals("tryPlayFakeBTMVideo")){
            mainActivity.tryPlayFakeBTMVideo(paramsMap);
        } else if(methodName.equals("getNumVideoViews")){
            // Both getNumVideoViews and updateNumVideoViews reply with setNumVideoViews.
            mainActivity.updateNumVideoViews(paramsMap);
        } else if(methodName.equals("updateNumVideoViews")){
            mainActivity.updateNumVideoViews(paramsMap);
        } else if(methodName.equals("tryToShowTimeAd")){
            mainActivity.tryToShowTimeAd(paramsMap);
        } else if(methodName.equals("preloadTimeAd")){
            mainActivity.preloadTimeAd(paramsMap);
        } else if(methodName.equals("tryToShowHintAd")){
            mainActivity.tryToShowHintAd(paramsMap);
        } else if(methodName.equals("preloadHintAd")){
            mainActivity.preloadHintAd(paramsMap);
        } else if(methodName.equals("tryToShowBonusAd")){
            mainActivity.tryToShowBonusAd(paramsMap);
        } else if(methodName.equals("preloadBonusAd")){
            mainActivity.preloadBonusAd(paramsMap);
        } else if(methodName.equals("playMysteryAd")){
            mainActivity.playMysteryAd(paramsMap);
        } else if(methodName.equals("preloadMysteryAd")){
            mainActivity.preloadMysteryAd(paramsMap);
        } else if(methodName.equals("beePrompt")){
            mainActivity.beePrompt(paramsMap);
        } else if(methodName.equals("shareStaffingWallpost")){
            mainActivity.shareStaffingWallpost(paramsMap);
        } else if(methodName.equals("installWallpost")){
            mainActivity.installWallpost(paramsMap);
        } else if(methodName.equals("checkStaffingClaims")){
            mainActivity.checkStaffingClaims(paramsMap);
        } else if(methodName.equals("sendFacebookGiftRequests")){
            mainActivity.sendFacebookGiftRequests(paramsMap);
        } else if(methodName.equals("sendFacebookGifts")){
            mainActivity.sendFacebookGifts(paramsMap);
        } else if(methodName.equals("sendFacebookStaffingRequests")){
            mainActivity.sendFacebookStaffingRequests(paramsMap);
        } else if(methodName.equals("doFBConnect")){
            mainActivity.doFBConnect();
        } else if(methodName.equals("markNufEndPoint")){
            // Handled inline: records an attribution event with NUF_COMPLETE = 1, using the static
            // context.
            Map<String,Object> eventValue = new HashMap<String, Object>();
            eventValue.put("NUF_COMPLETE", 1);
            AppsFlyerLib.getInstance().trackEvent(getContext(), "event", eventValue);
        }
    }

    /**
     * Ad network names can be null. This keeps a tracking code such as "fakeBTM_" from ending in
     * the text "null".
     */
    private String notNull(String s) {
        return s == null ? "" : s;
    }

    private void tryPlayFakeBTMVideo(Map<String,Object> params){
        // The type from Cocos is kept in videoCallback even when no video is waiting.
        videoCallback = (String) params.get("type");

        // waitingVideoType is set only by the ready callbacks, when the network provides no UI of
        // its own and doFallbackBTM has asked Cocos to show its own prompt. This is the call that
        // follows that prompt.
        if (waitingVideoType == TYPE_HELPER) {
            logAction("adAttempt", "fakeBTM_"+ notNull(FGLConnector.getHelperAdNetworkName("default")),null);
            FGLConnector.showHelperAd(pendingHelperAd, "default");
        } else if (waitingVideoType == TYPE_SUCCESS) {
            logAction("adAttempt", "fakeBTM_"+ notNull(FGLConnector.getSuccessAdNetworkName("default")),null);
            FGLConnector.showSuccessAd(pendingSuccessAdType, "default");
        }

        // Reset after every call, so a second call shows nothing until waitingVideoType is set to
        // TYPE_HELPER or TYPE_SUCCESS again.
        waitingVideoType = TYPE_NONE;
    }

  /**
   * Counts the log slots that are over 24 hours old, which is the number of views still allowed.
   * With three views in the last day, seven slots are old and the result is "7"; a fresh install
   * gives "10".
   */
  private String getNumVideoViews(Map<String, Object> params) {
    SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    
    Long oldParam1 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_1_KEY", "0"));
    Long oldParam2 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_2_KEY", "0"));
    Long oldParam3 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_3_KEY", "0"));
    Long oldParam4 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_4_KEY", "0"));
    Long oldParam5 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_5_KEY", "0"));
    Long oldParam6 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_6_KEY", "0"));
    Long oldParam7 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_7_KEY", "0"));
    Long oldParam8 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_8_KEY", "0"));
    Long oldParam9 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_9_KEY", "0"));
    Long oldParam10 = Long.parseLong(settings.getString("INCENT_TIMESTAMP_10_KEY", "0"));
    
    // 86400000 ms is 24 hours, the same threshold as canShowAnotherIncent.
    Long dayAgo = System.currentTimeMillis() - 86400000;
    
    // counts the stored timestamps older than 24 hours
    int count = 0;
    if (dayAgo > oldParam1) { ++count; }
    if (dayAgo > oldParam2) { ++count; }
    if (dayAgo > oldParam3) { ++count; }
    if (dayAgo > oldParam4) { ++count; }
    if (dayAgo > oldParam5) { ++count; }
    if (dayAgo > oldParam6) { ++count; }
    if (dayAgo > oldParam7) { ++count; }
    if (dayAgo > oldParam8) { ++count; }
    if (dayAgo > oldParam9) { ++count; }
    if (dayAgo > oldParam10) { ++count; }
    
    return Integer.toString(count);
  }

  /**
   * Sends the count to Cocos as setNumVideoViews under the key "num".
   */
  private void updateNumVideoViews(Map<String, Object> params) {
    Map<String, String> params2 = new HashMap<String, String>();
    params2.put("num", getNumVideoViews(params));
    callCocosFunction("setNumVideoViews", params2);
  }


  private void tryPlayVideo(Map<String,Object> params) {
    final boolean canShowAd = canShowAnotherIncent();
    // Loads a neutral video only while the 24-hour log allows. Setting loadingNeutralVideo lets
    // the listener report if no ad comes. When all ten slots hold views from the last day, a
    // dialog says the limit is reached instead.
    if (canShowAd) {
      FGLConnector.filterNeutralAds("default", "video");
      FGLConnector.loadNeutralAd("Gain Rewards?", "Watch a video and earn coins energy or even gems!", true);
      loadingNeutralVideo = true;
    }
    else {
      runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Video limit reached!")
                        .setMessage("Sorry, but you can only watch five videos per 24 hours!")
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                              // Continue on with app
                                            }
                                          })
                        .show();
                      }
                    });
    }
  }

  /**
   * Shows an interstitial through FGLConnector and logs the attempt as "interstitial".
   */
  private void actuallyShowAd() {
    FGLConnector.showInterstitialAd();
    logAction("adAttempt", "interstitial", null);
  }

  /**
   * Increments the running total and, for a non-null zone, a per-zone counter named by appending
   * the zone. Zone "Android_Rescue_Hint" moves "MEDIABRIX_WATCH_KEYAndroid_Rescue_Hint" from "0"
   * to "1". A non-numeric stored value stops the update where it is read, and the catch swallows
   * the exception.
   */
  private void incrementMediabrixCount(String target) {
    try {
      SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
      Integer target_count_old = Integer.parseInt(settings.getString("MEDIABRIX_WATCH_KEY", "0"));
      Integer target_count = target_count_old + 1;
      SharedPreferences.Editor prefsEditor = settings.edit();
      prefsEditor.putString("MEDIABRIX_WATCH_KEY", target_count.toString()).commit();
      
      if (target != null) {
        String key_name = "MEDIABRIX_WATCH_KEY" + target;
        
        Integer target_count_old2 = Integer.parseInt(settings.getString(key_name, "0"));
        Integer target_count2 = target_count_old2 + 1;
        prefsEditor = settings.edit();
        prefsEditor.putString(key_name, target_count2.toString()).commit();
      }
    } catch (Exception e) { }
  }
  /**
   * True once any ad reward has been counted in the running total.
   */
  private boolean watchesMediabrixAds() {
    SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    Integer target_count_old = Integer.parseInt(settings.getString("MEDIABRIX_WATCH_KEY", "0"));
    return (target_count_old > 0);
  }
  private void showAd(Map<String, Object> params) {
    if (hasAds()) {
      adCount++;
      // Calls made while ads are off do not count. During a first run the counter still climbs
      // without showing anything. If it has reached 3 by then, the next call after isFirstBool
      // turns false makes it 4 and shows an ad at once.
      if (!isFirstBool && adCount >= adCountMod) {
        adCount = 0;
        actuallyShowAd();
      }
    }
  }

  /**
   * Asks for confirmation first. Yes ends the Cocos engine and then exits the process with
   * System.exit(0), so the normal activity teardown does not run; No only dismisses.
   */
  public void closeApp() {
    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      new AlertDialog.Builder(MainActivity.this)
                      .setTitle("Quit Game")
                      .setMessage("Are you sure you want to close the game?")
                      .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int whichButton) {
                                             // Continue on with app
                                           }
                                         })
                      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int whichButton) {
                                             Cocos2dxHelper.end();
                                             System.exit(0);
                                           }
                                         })
                      .show();
                    }
                  });
  }

  /**
   * Relies on mainActivity being non-null. Notifications COME_BACK and COME_BACK_2 (1 and 2) are
   * cancelled, then their alarms are rescheduled. Because the request codes stay the same and
   * FLAG_UPDATE_CURRENT is used, each call replaces the earlier alarms instead of adding more.
   */
  public void refreshLocalNotifs(Map<String, Object> params) {
    NotificationManager nMgr = (NotificationManager) MainActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    nMgr.cancel(COME_BACK_2);
    nMgr.cancel(COME_BACK);
    
    AlarmManager am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
    
    // The first alarm fires tomorrow at 12:00 local time and the second the day after. A call at
    // 18:30 on the 5th schedules 12:00 on the 6th and 12:00 on the 7th. Seconds and milliseconds
    // are kept from the current time because only hour and minute are set.
    Calendar cal = Calendar.getInstance();
    TimeZone timeZone = cal.getTimeZone();
    cal.setTimeZone(timeZone);
    cal.add(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    
    // The extras carry the title, the text and the notification id to LocalNotifBroadcastReceiver
    // when the alarm fires.
    Intent i = new Intent(mainActivity, LocalNotifBroadcastReceiver.class);
    i.putExtra("alarm_message", "Won't you come back and solve more mysteries?");
    i.putExtra("alarm_title", "The Mystery Society needs you!");
    i.putExtra("id", COME_BACK);
    PendingIntent pi = PendingIntent.getBroadcast(mainActivity,COME_BACK,i,PendingIntent.FLAG_UPDATE_CURRENT);
    
    Calendar cal2 = Calendar.getInstance();
    TimeZone timeZone2 = cal.getTimeZone();
    cal2.setTimeZone(timeZone2);
    cal2.add(Calendar.DAY_OF_MONTH, 2);
    cal2.set(Calendar.HOUR_OF_DAY, 12);
    cal2.set(Calendar.MINUTE, 0);
    
    Intent j = new Intent(mainActivity, LocalNotifBroadcastReceiver.class);
    j.putExtra("alarm_message", "There are objects to find and mysteries to solve!");
    j.putExtra("alarm_title", "Mystery Society");
    j.putExtra("id", COME_BACK_2);
    PendingIntent pj = PendingIntent.getBroadcast(mainActivity,COME_BACK_2,j,PendingIntent.FLAG_UPDATE_CURRENT);
    
    // RTC_WAKEUP fires at a wall-clock time and can wake the device. From API 19, set() is
    // inexact, so delivery may come later than 12:00.
    am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pi);
    am.set(AlarmManager.RTC_WAKEUP,cal2.getTimeInMillis(), pj);
  }

  /**
   * Signed in means a client exists and reports itself connected.
   */
  private boolean isSignedIn() {
    return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
  }

  /**
   * Starts the analytics session and, unless a resolution is pending or has failed, tries
   * automatic Google sign-in.
   */
  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    if (!mResolvingError) {
      checkGooglePlayAutoLogin();
    }
  }

  /**
   * Ends the analytics session and disconnects Google; onStart reconnects next time through
   * checkGooglePlayAutoLogin.
   */
  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }

  /**
   * Runs the waiting handler once, which retries an achievement, score or leaderboard call, and
   * then clears it. Storing "2" in ALLOWS_GOOGLE_LOGIN lets later starts sign in automatically.
   */
  @Override
  public void onConnected(Bundle bundle) {
    // Yay! You're logged into google play.
    if (pendingGooglePlayLoginHandler != null) {
      pendingGooglePlayLoginHandler.success(null);
    }
    pendingGooglePlayLoginHandler = null;
    
    SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = settings.edit();
    prefsEditor.putString("ALLOWS_GOOGLE_LOGIN", "2").commit();
  }

  /**
   * Reconnects straight away, with no delay and no limit on attempts.
   */
  @Override
  public void onConnectionSuspended(int i) {
    // reconnect.
    mGoogleApiClient.connect();
  }

  /**
   * Tells the waiting handler about the failure without clearing it, so a later failure can call
   * it again. The handlers above respond by setting cancelledGooglePlayThisSession, which makes
   * later requests in this session fail at once.
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    if (pendingGooglePlayLoginHandler != null) {
      pendingGooglePlayLoginHandler.failure(null);
    }
    
    // While a resolution is already open, nothing more happens, not even the preference write
    // below.
    if (mResolvingError) {
      return;
    }
    else if (result.hasResolution()) {
      try {
        mResolvingError = true;
        // REQUEST_RESOLVE_ERROR must match the request code checked in onActivityResult.
        result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
      } catch (IntentSender.SendIntentException e) {
        // There was an error with the resolution intent. Try again.
        mGoogleApiClient.connect();
      }
    }
    else {
      // With no resolution available, the flag stays set. Only a REQUEST_RESOLVE_ERROR result
      // clears it, so onStart stops retrying auto sign-in for this activity instance.
      mResolvingError = true;
    }
    
    // Every failure that gets past the early return stores "1", which stops
    // checkGooglePlayAutoLogin from connecting on later starts until a successful connection
    // writes "2".
    SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = settings.edit();
    prefsEditor.putString("ALLOWS_GOOGLE_LOGIN", "1").commit();
  }


  /**
   * Dialog for a neutral video that could not be loaded or played, posted to the UI thread.
   */
  void showNoVideoAvailable() {
    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      new AlertDialog.Builder(MainActivity.this)
                      .setTitle("Ads unavailable")
                      .setMessage("Sorry, the ad server has no ads to serve at this time!")
                      .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int whichButton) {
                                          }
                                        })
                      .show();
                    }
                  });
  }
  /**
   * Dialog for a success or helper ad that failed after a request was made, posted to the UI
   * thread.
   */
  void showVideoFailed() {
    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      new AlertDialog.Builder(MainActivity.this)
                      .setTitle("Ads unavailable")
                      .setMessage("Sorry, there was an error trying to display your ad!")
                      .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int whichButton) {
                                          }
                                        })
                      .show();
                    }
                  });
  }

  /**
   * Logs the neutral network's name, records the view in the 24-hour log, tells Cocos
   * incentVideoDone on the GL thread, and clears videoCallback.
   */
  private void incentivizedAdCompleted(String adNetwork) {
    logAction("adShown", FGLConnector.getNeutralAdNetworkName("default"), null);
    recordIncentViewed();
    runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                      MainActivity.this.callCocosFunction("incentVideoDone", new HashMap<String,String>());
                    }
                  });
    videoCallback = "";
  }

  /**
   * Releases the billing helper and nulls the field, which onActivityResult and the inventory
   * callback in initIAP test before using it.
   */
  @Override
  public void onDestroy() {
    if (iabHelper != null) {
      iabHelper.dispose();
    }
    iabHelper = null;
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_RESOLVE_ERROR) {
      mResolvingError = false;
      // A resolution the player cancelled leaves the client disconnected with no retry. The flag
      // is cleared either way, so the next onStart can try auto sign-in again.
      if (resultCode == RESULT_OK) {
        // Make sure the app is not already connected or attempting to connect
        if (!mGoogleApiClient.isConnecting() &&
            !mGoogleApiClient.isConnected()) {
          mGoogleApiClient.connect();
        }
      }
    }
    else {
      // Billing gets the first chance at every other result. Only a result IabHelper does not
      // claim is passed to the base class, and nothing is passed on while iabHelper is null.
      if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
        super.onActivityResult(requestCode, resultCode, data);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        // Every other result also reaches callbackManager on API 14 and up, so it must be
        // non-null there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  public void cancelSaleReminders(Map<String, Object> params) {
  }
  /**
   * Schedules a one-off notification "days" days ahead at 12:00 local time. The id comes from the
   * delay: 5 days uses 3, 10 days uses 4, and any other value uses 5. Reminders that share an id
   * replace each other, so 3-day and 7-day reminders both use 5 and only the later call survives.
   */
  public void scheduleSaleReminder(Map<String, Object> params) {
    String title = (String) params.get("title");
    String text = (String) params.get("text");
    // "days" must be a numeric string; otherwise parseInt throws to the caller.
    int days = Integer.parseInt((String) params.get("days"));
    
    int id;
    if (days == 5) {
      id = 3;
    } else if (days == 10) {
      id = 4;
    } else {
      id = 5;
    }
    
    Calendar cal = Calendar.getInstance();
    TimeZone timeZone = cal.getTimeZone();
    cal.setTimeZone(timeZone);
    cal.add(Calendar.DAY_OF_MONTH, days);
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    
    Intent intent = new Intent(MainActivity.mainActivity, LocalNotifBroadcastReceiver.class);
    intent.putExtra("alarm_message", text);
    intent.putExtra("alarm_title", title);
    
    intent.putExtra("id", id);
    
    
    PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.mainActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
    am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pendingIntent);
  }
  public void scheduleDailyBonusNotif(Map<String, Object> params) {
  }


  /**
   * Returns the middle segment of the string that initIAP assembles.
   */
  private String getMiddle() {
    return "iG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsogMMYmMmVMyCd+!RIDRutpYDlL8yx4xX/EqlmJPtVQwgKFcmRNApU0*Fho4Ty+pEZqXgxUw!qHPqvyk5vX0Q8TLpI2elG2b8E+DNQ0L*hoBcDuTtdA00sUyBktK!SyQ5OW9MWDCjOo!9vp3lybbvXGdNPmn7msw6EjSN4VDFdmsL6tPlR!TpI9cueMJV*/e+MfCehnre+Jyt1EbQD8jCI9Q4KOowo3JXYLFa8rd!C8gqw9hNWiUkGuzskLbn/lK*cB504K1fqIEfjKfmvELt+8Z/Cra0/!";
  }

  /**
   * Assembles a string from three pieces, strips every "!" and "*" from it, and passes it to
   * IabHelper. Setup is asynchronous. When it succeeds, the listener queries the inventory for all
   * 25 product ids and consumes any purchases the player owns, granting nothing for them, so those
   * products can be bought again. A failed setup is ignored.
   */
  private void initIAP() {
    
    String middle =  getMiddle();
    String internetWorks = "!M*I*IBIjANBgkqhk" + middle + "4r4j*NQv5n2NhW5os4EiO7qxbAxzSYmyfX!Azdtl8RS7zMgHr6Tm94ToWNLpbaRN53vwIDAQAB";
    // replaceAll takes a regex. "!" has no special meaning, while "*" must be escaped as "\\*" to
    // match a literal asterisk.
    internetWorks = internetWorks.replaceAll("!", "");
    internetWorks = internetWorks.replaceAll("\\*", "");
    
    // setup in app billing
    iabHelper = new IabHelper(this, internetWorks);
    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()  {
      public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess())  {
          try {
            List<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add("hog2coins15000");
            additionalSkuList.add("hog2coins31750");
            additionalSkuList.add("hog2coins64500");
            additionalSkuList.add("hog2coins131250");
            additionalSkuList.add("hog2coins350000");
            
            additionalSkuList.add("hog2gems44");
            additionalSkuList.add("hog2gems93");
            additionalSkuList.add("hog2gems190");
            additionalSkuList.add("hog2gems395");
            additionalSkuList.add("hog2gems999");
            
            additionalSkuList.add("rollhog2packenergy");
            additionalSkuList.add("rollhog2packenergyitems");
            additionalSkuList.add("rollhog2packlevels");
            additionalSkuList.add("rollhog2packchests");
            additionalSkuList.add("rollhog2packhints");
            additionalSkuList.add("rollhog2packregen");
            additionalSkuList.add("rollhog2packcurrency");
            additionalSkuList.add("rollhog2packavatar");
            additionalSkuList.add("rollhog2packone");
            additionalSkuList.add("rollhog2packtwo");
            additionalSkuList.add("rollhog2packthree");
            
            additionalSkuList.add("rollhog2packlimitedkeys3");
            additionalSkuList.add("rollhog2packlimitedkeys5");
            additionalSkuList.add("rollhog2packlimitedkeys10");
            additionalSkuList.add("rollhog2packlimitedkeys15");

            
            // iabHelper is checked here because onDestroy may have set it to null before setup
            // finished.
            if (iabHelper != null) {
              mInventory = iabHelper.queryInventory(true, additionalSkuList);
              
              // consume any owned purchases
              for (String sku : additionalSkuList) {
                // getPurchase gives null for a product the player does not own, so only owned
                // products are consumed.
                Purchase purchase = mInventory.getPurchase(sku);
                if (purchase != null) {
                  iabHelper.consumeAsync(purchase, null);
                }
              }
            }
          }  catch (IabException e) {
            // Error in getting additional SKU details.
          }
        }
      }
    });
    
  }

  /**
   * Opens this app's own store page through a market: URI. If no installed app can handle it,
   * startActivity throws ActivityNotFoundException.
   */
  public void reviewRedirect(Map<String, Object> params) {
    Uri uri = Uri.parse("market://details?id=" + getPackageName());
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(uri);
    
    startActivity(intent);
  }
  /**
   * Opens the store page of one of three cross-promoted apps by its appId, with a referrer naming
   * this game as the source. Other ids open nothing, and a missing appId throws on equals.
   */
  public void linkToXPromoApp(Map<String, Object> params) {
    String appId = (String) params.get("appId");
    
    if (appId.equals("roll-hog1")) {
      Uri uri = Uri.parse("market://details?id=com.example.hogblackstonemysteries&referrer=utm_source=xpromorollhog2");
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(uri);
      
      startActivity(intent);
    }
    else if (appId.equals("roll-puz1")) {
      Uri uri = Uri.parse("market://details?id=com.example.puzrelicmatch&referrer=utm_source=xpromorollhog2");
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(uri);
      
      startActivity(intent);
      
    }
    else if (appId.equals("roll-hog3")) {
      Uri uri = Uri.parse("market://details?id=com.example.hogtimecrimes&referrer=utm_source=xpromorollhog2");
      
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(uri);
      
      startActivity(intent);
    }
  }

    /**
     * Logs the view, adds it to the reward counters, then tells Cocos on the GL thread which
     * reward to give for the zone. Score gives token, level gives gem, energy gives energy, time
     * and bonus give time, hint gives hint, and mystery gives mystery. An unknown zone is logged
     * and counted but grants nothing.
     */
    public void onAdRewardConfirmation(final String adZone) {
        logAction("adShown", adZone, null);
        incrementMediabrixCount(adZone);
        if (adZone.equals("Android_Rescue_Energy")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "energy");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        } else if (adZone.equals("Android_Reward_Zone_Level")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "gem");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        } else if(adZone.equals("Android_Reward_Zone_Score")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "token");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        } else if (adZone.equals("Android_Rescue_Time")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "time");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        } else if (adZone.equals("Android_Rescue_Hint")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "hint");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        } else if (adZone.equals("Android_Rescue_Mystery")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "mystery");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        } else if (adZone.equals("Android_Rescue_Bonus")) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rewardType", "time");
                    callCocosFunction("giveBTMReward", params);
                }
            });
        }
    }

    // ad types: 0 - new high score, 1 - level up, 2 - out of energy, 3 - out of time, 4 - mystery gift
    void tryShowBTMAd (Map<String, Object> params) {
        energyForVideoString = (String)params.get ("energy");    // shown in one of the labels of the popup
        // Marks this as a show-now request, so the helper-ready callback shows the ad instead of
        // treating it as a preload.
        needsToShowMediaBrix = true;
        String type = (String)params.get ("type");

        logAction("adAttempt", type, null);

        // pendingHelperAd keeps the numeric type, which the failure callbacks test for emptiness
        // and the show calls receive. pendingLongAdName keeps the zone that the reward callbacks
        // route by.
        this.pendingHelperAd = type;
        // Types 0 and 1 use the success placement; 2, 3 and 4 use the helper placement. Any other
        // type loads nothing but still leaves needsToShowMediaBrix and pendingHelperAd set.
        if (type.equals( "0")) {
            this.pendingLongAdName = "Android_Reward_Zone_Score";
            // The vars are a JSON text naming the zone, an icon and a button option. They are set
            // on the placement before the load call.
            FGLConnector.setSuccessAdsVars("mediabrix", "{ \"zone\": \"Android_Reward_Zone_Score\"" +
                    ",\"icon\":\"http://www.studio.example/img/token55.png\"" +
                    ",\"useMBbutton\":true}");
            FGLConnector.loadSuccessAd("You got a new high score!", "A free game token!", true);
        } else if (type.equals("1")) {
            this.pendingLongAdName = "Android_Reward_Zone_Level";
            FGLConnector.setSuccessAdsVars("mediabrix", "{ \"zone\": \"Android_Reward_Zone_Level\" " +
                    ",\"icon\":\"http://www.studio.example/img/gem55.png\"" +
                    ",\"useMBbutton\":true} ");
            FGLConnector.loadSuccessAd("You leveled up!", "A free gem!", true);
        } else if (type.equals("2")) {
            this.pendingLongAdName = "Android_Rescue_Energy";
            FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Energy\" " +
                    ",\"icon\":\"http://www.studio.example/img/energy55.png\"" +
                    ",\"useMBbutton\":true} ");
            // The out-of-energy text includes the energy figure from Cocos, so "30" reads "Watch a
            // short message and get 30 Free Energy!".
            FGLConnector.loadHelperAd("Out of energy!", "Watch a short message and get ", energyForVideoString + " Free Energy!", "Get My Free Energy!", true);
        } else if (type.equals("3")) {
            this.pendingLongAdName = "Android_Rescue_Time";
            FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Time\" " +
                    ",\"icon\":\"http://www.studio.example/img/clock55.png\"" +
                    ",\"useMBbutton\":true} ");
            FGLConnector.loadHelperAd("Out of time!", "Watch a short message and get ", "Extra Time!", "Get My Free Time!", true);
        } else if (type.equals("4")) {
            this.pendingLongAdName = "Android_Rescue_Mystery";
            FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Mystery\" " +
                    ",\"icon\":\"http://www.studio.example/img/mbmysterygift.png\"" +
                    ",\"useMBbutton\":true} ");
            // Type 4 uses the mystery zone but reuses the out-of-time texts.
            FGLConnector.loadHelperAd("Out of time!", "Watch a short message and get ", "Extra Time!", "Get My Free Time!", true);
        }
    }

    //ads: Android_Rescue_Time, Android_Rescue_Hint, Android_Rescue_Bonus
    public void tryToShowTimeAd (Map<String, Object> params) {
        // Only shows; loading is done by preloadTimeAd on the same "helper" placement.
        // pendingLongAdName is set after the show call, and the reward callback reads it later to
        // grant time.
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("helper")), null);
        FGLConnector.showHelperAd("Android_Rescue_Time", "helper");
        pendingLongAdName = "Android_Rescue_Time";
    }

    /**
     * Loads without showing. Clearing needsToShowMediaBrix makes the ready callback send
     * adLoadBTMReady instead, and the filter restricts the "helper" placement to the one named
     * network.
     */
    public void preloadTimeAd (Map<String, Object> params) {
        needsToShowMediaBrix = false;
        FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Time\"" +
                ",\"icon\":\"http://www.studio.example/img/clock55.png\"" +
                ",\"useMBbutton\":true } ");
        FGLConnector.filterHelperAds("helper", "mediabrix");
        FGLConnector.loadHelperAd("Out of time!", "Watch a short video and get ", "bonus time!", "Get My Free Time!", true);
    }

    /**
     * Same pattern as the time ad with zone Android_Rescue_Hint, whose reward is a hint.
     */
    public void tryToShowHintAd (Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("helper")), null);
        FGLConnector.showHelperAd("Android_Rescue_Hint", "helper");
        pendingLongAdName = "Android_Rescue_Hint";
    }

    /**
     * Unlike preloadBonusAd and preloadMysteryAd, this leaves pendingLongAdName as it is;
     * tryToShowHintAd sets it when the ad is shown.
     */
    public void preloadHintAd (Map<String, Object> params) {
        needsToShowMediaBrix = false;
        FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Hint\"" +
                ",\"icon\":\"http://www.studio.example/img/mag55.png\"" +
                ",\"useMBbutton\":false } ");
        FGLConnector.filterHelperAds("helper", "mediabrix");
        FGLConnector.loadHelperAd("Need a Hint?", "Watch a short video and get ", "two Magnifying Glasses!", "Get My Free Hints!", true);
    }

    /**
     * The zone is set before the show call here, so the reward callback grants time for
     * Android_Rescue_Bonus.
     */
    public void tryToShowBonusAd (Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("helper")), null);
        pendingLongAdName = "Android_Rescue_Bonus";
        FGLConnector.showHelperAd("Android_Rescue_Bonus", "helper");
    }

    /**
     * The zone is set before loading, and this zone's vars carry only the zone and icon.
     */
    public void preloadBonusAd (Map<String, Object> params) {
        needsToShowMediaBrix = false;
        pendingLongAdName = "Android_Rescue_Bonus";
        FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Bonus\"" +
                ",\"icon\":\"http://www.studio.example/img/rmrelic55.png\" } ");
        FGLConnector.filterHelperAds("helper", "mediabrix");
        FGLConnector.loadHelperAd("Need more time?", "Watch a short video and get ", "Extra time!", "Get My Extra Time!", true);
    }

    /**
     * Uses the "default" placement, unlike the time, hint and bonus ads, which use "helper"; its
     * reward is "mystery".
     */
    public void playMysteryAd (Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("default")), null);
        pendingLongAdName = "Android_Rescue_Mystery";
        FGLConnector.showHelperAd("Android_Rescue_Mystery", "default");
    }

    /**
     * Setting the zone before loading lets the ready callback send markMysteryLoaded and the
     * unavailable callback send failedMysteryLoad.
     */
    public void preloadMysteryAd (Map<String, Object> params) {
        needsToShowMediaBrix = false;
        pendingLongAdName = "Android_Rescue_Mystery";
        FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Mystery\" " +
                ",\"icon\":\"http://www.studio.example/img/mbmysterygift.png\"" +
                ",\"useMBbutton\":false} ");
        FGLConnector.filterHelperAds("default", "mediabrix");
        FGLConnector.loadHelperAd("Out of time!", "Watch a short message and get ", "Extra Time!", "Get My Free Time!", true);
    }

    /**
     * Reports the "offer_wall" achievement to FGLConnector and nothing else.
     */
    public void beePrompt(Map<String, Object> params) {
        FGLConnector.reportAchievement("offer_wall");
    }

    /**
     * Facebook app-event activation pairs with the deactivation in onPause, under the same version
     * check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  // for facebook
            AppEventsLogger.activateApp(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  // for facebook
            AppEventsLogger.deactivateApp(this);
        }
    }

    /**
     * ALLOWS_GOOGLE_LOGIN is "0" before any attempt, "2" after a success and "1" after a failure.
     * Auto sign-in runs for "0" and "2", with no handler to notify.
     */
    private void checkGooglePlayAutoLogin() {
        SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
        String allowgoogle = settings.getString("ALLOWS_GOOGLE_LOGIN", "0");
        if (allowgoogle.equals("0") || allowgoogle.equals("2")) {
            activateGooglePlay(null);
        }
    }

    /**
     * If sign-in already failed or was declined this session, the handler fails at once without
     * connecting. Otherwise the handler replaces any waiting one and connect() is called. With no
     * client, the handler is stored but never called.
     */
    private void activateGooglePlay(SuccessFailureHandler handler) {
        if (this.cancelledGooglePlayThisSession) {
            if (handler != null) {
                handler.failure(null);
            }
        } else {
            this.pendingGooglePlayLoginHandler = handler;
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Builds the bapi value "staff_" + userName + "_" + locationId, so user "u1" at location 3
     * gives "staff_u1_3", and shares a post for it. When the link is claimed, handleIntent
     * receives this staff_ value and sends Cocos nothing for it.
     */
    public void shareStaffingWallpost(Map<String, Object> params) {
        params.put("bapiType", "staff_" + getUserName() + "_" + params.get("locationId"));
        shareWallpost(params);
    }

    /**
     * Posts a link to the player's feed once a token with publish permission is in hand, building
     * the request on the UI thread. Cocos gets wallpostFinished with completion "0" whenever the
     * Graph request completes, whether it succeeded or failed. A failed or declined login sends
     * nothing.
     */
    public void installWallpost(Map<String, Object> params)
    {
        final String link = (String) params.get("link");
        final String image = (String) params.get("image");
        final String name = (String) params.get("name");
        final String caption = (String) params.get("caption");
        final String description = (String) params.get("description");
        final String action = (String) params.get("action");
        // The actions field is a JSON array built by string concatenation from action and link.
        final String actionsString = "[{\"name\":\"" + action + "\",\"link\":\"" + link + "\"}]";

        doFBLoginWithPublishOnSuccess(new SuccessFailureHandler() {
            @Override
            public void success(Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final GraphRequest postRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", null,
                                HttpMethod.POST, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        Map<String, String> cocosparams = new HashMap<String, String>();
                                        cocosparams.put("completion", "0");
                                        MainActivity.this.callCocosFunction("wallpostFinished", cocosparams);
                                    }
                                });
                        try {
                            JSONObject o = new JSONObject();
                            o.put("name", name);
                            o.put("link", link);
                            o.put("appId", "YOUR_FACEBOOK_APP_ID");
                            o.put("picture", image);
                            o.put("caption", caption);
                            o.put("description", description);
                            o.put("actions", actionsString);
                            o.put("ref", "install_and");
                            postRequest.setGraphObject(o);
                        } catch (Exception e) { }
                        // If building the object throws, setGraphObject is skipped and the request
                        // goes out without a body.
                        postRequest.executeAsync();
                    }
                });
            }

            @Override
            public void failure(Object obj) {
                ;
            }
        });
    }

    /**
     * Three steps, each waiting for the one before. It creates a bapi record for bapiType at the
     * backend, makes sure of publish permission on the UI thread, and then posts a link ending in
     * "?bapiId=" plus the new id. A friend who opens that link has the id claimed in handleIntent.
     * Any failed step sends nothing to Cocos.
     */
    public void shareWallpost(Map<String, Object> params)
    {
        final String image = (String) params.get("image");
        final String name = (String) params.get("name");
        final String caption = (String) params.get("caption");
        final String description = (String) params.get("description");
        final String bapiType = (String) params.get("bapiType");
        final String action = (String) params.get("action");
        final String linkPrefix = (String) params.get("link");
        final String linkPrefix2 = linkPrefix + "?bapiId=";
        // ref is "sand_" plus at most the first ten characters of bapiType. "staff_u1_3" has
        // exactly ten and stays whole, while longer values are cut.
        final String ref = "sand_" + (bapiType.length() > 10 ? bapiType.substring(0, 10) : bapiType);
        getBapiIdOnSuccess(new SuccessFailureHandler() {
            @Override
            public void success(Object obj) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // obj is the new bapi id that getBapiIdOnSuccess passed to success.
                        final String bapiId = (String) obj;
                        final String link = linkPrefix2 + bapiId;
                        final String actionsString = "[{\"name\":\"" + action + "\",\"link\":\"" + link + "\"}]";

                        doFBLoginWithPublishOnSuccess(new SuccessFailureHandler() {
                            @Override
                            public void success(Object obj) {
                                final GraphRequest postRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", null,
                                        HttpMethod.POST, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        Map<String, String> cocosparams = new HashMap<String, String>();
                                        cocosparams.put("completion", "0");
                                        MainActivity.this.callCocosFunction("wallpostFinished", cocosparams);
                                    }
                                });
                                try {
                                    JSONObject o = new JSONObject();
                                    o.put("name", name);
                                    o.put("link", link);
                                    o.put("appId", "YOUR_FACEBOOK_APP_ID");
                                    o.put("picture", image);
                                    o.put("caption", caption);
                                    o.put("description", description);
                                    o.put("actions", actionsString);
                                    o.put("ref", ref);
                                    postRequest.setGraphObject(o);
                                } catch (Exception e) {

                                }
                                postRequest.executeAsync();
                            }

                            @Override
                            public void failure(Object obj) {
                                ;
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(Object obj) {
                ;
            }
        }, bapiType);
    }

    /**
     * Succeeds at once when a valid token holds every requested permission, after registering that
     * token with the backend. Otherwise it queues the handler and starts a read-permission login,
     * whose outcome the callback from onCreate delivers. Below API 14 it fails immediately.
     */
    public void doFBLoginOnSuccess(SuccessFailureHandler handler, List<String> permissions) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            handler.failure(null);
        } else {
            boolean hasAlreadyPermission = true;
            // A missing or expired token makes the check false whatever the permissions; each
            // permission must be present for it to stay true.
            for (String permission : permissions) {
                if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
                    hasAlreadyPermission = (AccessToken.getCurrentAccessToken().getPermissions().contains(permission) && hasAlreadyPermission);
                } else {
                    hasAlreadyPermission = false;
                }
            }
            if (hasAlreadyPermission) {
                setFBIdOnWeb(AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
                handler.success(null);
            } else {
                currentLoginHandlers.add(handler);
                LoginManager.getInstance().logInWithReadPermissions(this, permissions);
            }
        }
    }

    /**
     * Same as doFBLoginOnSuccess, but it checks for publish_actions alone and asks for it through
     * a publish-permission login.
     */
    public void doFBLoginWithPublishOnSuccess(SuccessFailureHandler handler)
    {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            handler.failure(null);
        } else {
            if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") && !AccessToken.getCurrentAccessToken().isExpired()) {
                setFBIdOnWeb(AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
                handler.success(null);
            } else {
                currentLoginHandlers.add(handler);
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
            }
        }
    }

    /**
     * Sends the Facebook ids to the backend, which replies with the matching players. An empty
     * list fails at once without a request. The handler is called on the new thread.
     */
    public void getFBFriendsOnSuccess(final SuccessFailureHandler handler, final List<String> friendIds) {
        if (friendIds.size() == 0) {
            handler.failure(null);
            return;
        }
        Thread t = new Thread() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl("https://api.studio.example/bapi/get_fb_friends"));
                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");
                Map<String, Object> httpParams = new HashMap<String, Object>();
                httpParams.put("appId", "YOUR_BAPI_APP_ID");
                httpParams.put("key", getUserKey());
                httpParams.put("fbIds", friendIds);
                httpParams.put("userName", getUserName());
                httpParams.put("v", "3");

                try {

                    httppost.setEntity(new StringEntity(
                            new ObjectMapper().writeValueAsString(httpParams), "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity responseEntity = response.getEntity();
                    String responseString = EntityUtils.toString(responseEntity, "UTF-8");
                    // Any non-empty body counts as success and is passed on unparsed. An empty
                    // body or a transport error fails with null.
                    if (responseString.length() > 0) {
                        handler.success(responseString);
                    } else {
                        handler.failure(null);
                    }
                }catch(ClientProtocolException e) {
                    handler.failure(null);
                } catch(IOException e) {
                    handler.failure(null);
                }
            }
        };
        t.start();
    }

    /**
     * Called after each successful Facebook login or permission check. Each call tries the friend
     * load, which has its own once-only guard. The backend registration and profile fetch run once
     * per process, behind the static fbIdSet flag, which is set before the work starts and never
     * cleared, so a failed attempt is not repeated until the process restarts.
     */
    public void setFBIdOnWeb(final String fbId, final String sessionKey) {
        getUserFBFriends();
        if (!fbIdSet && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            fbIdSet = true;
            setFBDetails();

            new Thread() {
                @Override
                public void run() {
                    try {
                        String url = serverUrl("https://api.backend.example/bapi/set_fb_id");
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        httppost.addHeader("Content-Type", "application/json");
                        httppost.addHeader("Accept", "application/json");
                        Map<String, String> httpParams = new HashMap<String, String>();
                        httpParams.put("appId", "YOUR_APP_ID");
                        httpParams.put("userName", getUserName());
                        httpParams.put("fbId", fbId);
                        httpParams.put("sessionKey", sessionKey);
                        httpParams.put("v", "3");
                        httpParams.put("key", getUserKey());
                        try {
                            httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams), "UTF-8"));
                            HttpResponse response = httpclient.execute(httppost);
                            // Reading the entity consumes the response; its content is not used.
                            EntityUtils.toString(response.getEntity(), "UTF-8");
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch(Exception ex) {ex.printStackTrace();}
                }
            }.start();
        }
    }

    /**
     * Fetches the token owner's first name and picture URL on a background thread and sends them
     * to Cocos as setUserFacebookData. "_" stands for a value that could not be read.
     */
    public void setFBDetails() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(), 
                        "me", 
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                String realName = "_";
                                String picture = "_";
                                JSONObject object = response.getJSONObject();
                                try {
                                    // JSONObject.get throws for a missing key, so a reply without
                                    // first_name goes to the catch and nothing reaches Cocos.
                                    if (object.get("first_name").toString() != null) {
                                        realName = object.get("first_name").toString();
                                    }
                                    // The URL sits at picture.data.url in the reply; a picture
                                    // without that path also ends in the catch.
                                    if (object.get("picture") != null && ((JSONObject)object.get("picture")).get("data") != null) {
                                        picture = ((JSONObject)((JSONObject)object.get("picture")).get("data")).get("url").toString();
                                    }
                                    Map<String, String> values = new HashMap<String, String>();
                                    values.put("realName", realName);
                                    values.put("picture", picture);
                                    callCocosFunction("setUserFacebookData", values);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Bundle bundle = new Bundle();
                        bundle.putString("fields", "picture,first_name,id");
                        request.setParameters(bundle);
                        request.executeAndWait();
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


/**
 * Runs the read-permission login for Cocos with empty handlers. A successful login still registers
 * the id and loads friends, through setFBIdOnWeb.
 */
public void doFBConnect() {
    doFBLoginOnSuccess(new SuccessFailureHandler() {
        @Override
        public void success(Object data) { }

        @Override
        public void failure(Object data) { }
    });
}

    /**
     * Default read permissions: email, user_friends and public_profile.
     */
    public void doFBLoginOnSuccess(final SuccessFailureHandler handler) {
        doFBLoginOnSuccess(handler, Arrays.asList("email", "user_friends", "public_profile"));
    }
    
    /**
     * Runs once per process, and only with a valid token that holds user_friends; the static
     * fbFriendsSet flag is set before the work starts and never cleared. It fetches the player's
     * Facebook friends with name, picture and id, asks the backend which of them play, and sends
     * Cocos one friendsLoaded message whose "friends" value is a JSON array. A Graph error or a
     * failed backend call sends nothing.
     */
    public void getUserFBFriends() {
        if (!fbFriendsSet && AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends") && !AccessToken.getCurrentAccessToken().isExpired()) {
            fbFriendsSet = true;
            new Thread() {
                @Override
                public void run() {
                    GraphRequest request = GraphRequest.newGraphPathRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me/friends",
                            new GraphRequest.Callback() {

                                @Override
                                public void onCompleted(GraphResponse response) {
                                    try {
                                        if (response.getError() == null) {
                                            // The friend ids from the Graph reply form the backend
                                            // query; fbFriends stays in scope so the loop can read
                                            // pictures and names from it.
                                            final JSONArray fbFriends = response.getJSONObject().getJSONArray("data");
                                            List<String> friendIds = new ArrayList<String>();
                                            for (int i = 0; i < fbFriends.length(); i++) {
                                                friendIds.add(fbFriends.getJSONObject(i).get("id").toString());
                                            }
                                            getFBFriendsOnSuccess(new SuccessFailureHandler() {
                                                @Override
                                                public void success(Object data) {
                                                    try {
                                                        ObjectMapper mapper = new ObjectMapper();
                                                        // The backend reply holds three arrays: hogUserList
                                                        // with the players, hogUserScores with one list of
                                                        // score entries per player, and uidMappings from
                                                        // userName to socialNetworkId.
                                                        JsonNode webResult = mapper.readTree((String)data);
                                                        JsonNode userList = webResult.get("hogUserList");
                                                        JsonNode userScores = webResult.get("hogUserScores");
                                                        JsonNode uidMappings = webResult.get("uidMappings");
                                                        List<Map<String, Object>> friendData = new ArrayList<Map<String, Object>>();

                                                        // Any exception in this loop, such as a field
                                                        // missing from the reply, lands in the catch below,
                                                        // and then nothing is sent to Cocos.
                                                        for(int i = 0; i < userList.size(); i++) {
                                                            JsonNode friendObject = userList.get(i);

                                                            Map<String, Object> friendParseData = new HashMap<String, Object>();
                                                            friendParseData.put("userName", friendObject.get("userName"));
                                                            friendParseData.put("iconId", friendObject.get("iconId"));
                                                            friendParseData.put("vip_level", friendObject.get("vip_level"));
                                                            friendParseData.put("level", friendObject.get("level"));                                                    

                                                            List<JsonNode> highScores = new ArrayList<JsonNode>();

                                                            // The first score list whose first entry belongs to this friend holds their scores
                                                            JsonNode highScoreList; 
                                                            for (int j = 0; j < userScores.size(); j++) {
                                                                highScoreList = userScores.get(j);
                                                                if (highScoreList.size() > 0 && highScoreList.get(0).get("userName").asText().equals(friendObject.get("userName").asText())) {
                                                                   for (int k = 0; k < highScoreList.size(); k++) {
                                                                       highScores.add(highScoreList.get(k));
                                                                   }
                                                                   break;
                                                               }
                                                           }

                                                           List<Integer> minifiedHighScores = new ArrayList<Integer>();
                                                           // The Facebook id comes from uidMappings by
                                                           // userName. A player with no mapping gets no fbId,
                                                           // so the picture and real-name lookups below match
                                                           // nothing and those keys are left out.
                                                           for (int j = 0; j < uidMappings.size(); j++) {
                                                               if (uidMappings.get(j).get("userName").asText().equals(friendObject.get("userName").asText())) {
                                                                friendParseData.put("fbId", uidMappings.get(j).get("socialNetworkId").asText());
                                                                break;
                                                            }
                                                        }

                                                        // The friend's Graph entry supplies the picture URL
                                                        // and display name; "None" stands in for a missing
                                                        // picture.
                                                        for(int j = 0; j < fbFriends.length(); j++) {
                                                            if (fbFriends.getJSONObject(j).getString("id").equals(friendParseData.get("fbId"))) {
                                                                if (fbFriends.getJSONObject(j).get("picture") != null && fbFriends.getJSONObject(j).getJSONObject("picture").getString("data") != null) {
                                                                   friendParseData.put("picture", fbFriends.getJSONObject(j).getJSONObject("picture").getJSONObject("data").getString("url"));
                                                               }
                                                               else {
                                                                   friendParseData.put("picture", "None");
                                                               }

                                                               // Every character that is not an ASCII letter,
                                                               // digit, space or hyphen is removed, so "Dr. X_9!"
                                                               // becomes "Dr X9".
                                                               String strippedReplacementName = fbFriends.getJSONObject(j).get("name").toString().replaceAll("[^A-Za-z0-9 -]", "");

                                                               friendParseData.put("realName", strippedReplacementName);
                                                               break;
                                                           }
                                                       }
                                                       // Each score entry contributes its "score" as an
                                                       // int; a non-numeric score reads as 0.
                                                       for (int j = 0; j < highScores.size(); j++) {
                                                           minifiedHighScores.add(Integer.valueOf(highScores.get(j).get("score").asInt()));
                                                       }
                                                       friendParseData.put("highScores", minifiedHighScores);
                                                       friendData.add(friendParseData);
                                                   }
                                                   Map<String, String> params = new HashMap<String, String>();
                                                   // Jackson writes the JsonNode values stored above,
                                                   // such as userName, iconId and level, back out as
                                                   // their own JSON values.
                                                   params.put("friends", new ObjectMapper().writer().writeValueAsString(friendData));
                                                   callCocosFunction("friendsLoaded", params);
                                               } catch(Exception ex) {

                                               }
                                            }

                                            @Override
                                            public void failure(Object data) { }
                                        }, friendIds);
}
} catch (Exception e) { }
}
});
// The fields parameter asks for each friend's picture, name and id, which the loop above reads.
Bundle bundle = new Bundle();
bundle.putString("fields", "picture,name,id");
request.setParameters(bundle);
request.executeAndWait();
}
}.start();
}
}

    /**
     * Asks the backend how many times a bapi value has been claimed. It runs on a new thread and
     * calls the handler there.
     */
    public void getBapiClaimListOnSuccess(final SuccessFailureHandler handler, final String value) {
        new Thread() {

            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl("https://api.backend.example/bapi/get_claims_count_by_value"));
                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");

                Map<String, String> httpParams = new HashMap<String, String>();
                httpParams.put("appId", "YOUR_APP_ID");
                // The backend's userId field is filled with the stored userName, as in
                // claimBapiIdOnSuccess.
                httpParams.put("userId", getUserName());
                httpParams.put("value", value);
                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams), "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JsonNode responseNode = mapper.readTree(responseString);
                    // A resultType of 2 means success. Any other code is passed to failure as a
                    // string. Transport errors, unparseable JSON (a Jackson IOException) and an
                    // answer without resultType report "0" instead.
                    if (responseNode.path("resultType").intValue() == 2) {
                        String claimCount = responseNode.get("claimCount").asText();
                        handler.success(claimCount);
                    }
                    else {
                        handler.failure(String.valueOf(responseNode.path("resultType").asInt()));
                    }
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (IOException e) {
                    handler.failure("0");
                } 

            }
        }.start();
    }

    /**
     * Forwards the claim count for a staffing value to Cocos as setClaimedStaffing, together with
     * the locationId it was asked for. That message goes out from the worker thread, and a failure
     * sends nothing.
     */
    public void checkStaffingClaims(Map<String, Object> params) {
        
     String locationId = (String)params.get("locationId");
     String value = (String)params.get("value");

     getBapiClaimListOnSuccess(new SuccessFailureHandler() {
            @Override
            public void success(Object data) {
                String claimCount = (String)data;
                Map<String, String> cocosparams = new HashMap<String, String>();
                cocosparams.put("locationId", locationId);
                cocosparams.put("claimCount", claimCount);
                
                callCocosFunction("setClaimedStaffing", cocosparams);
            }

            @Override
            public void failure(Object data) {
               
            }
        }, value);
 }

    /**
     * Opens the Facebook request dialog to send a gift, with giftId as the request data and fbIds
     * as recipients. No callback is registered, so Cocos gets no result message.
     */
    public void sendFacebookGifts(Map<String, Object> params) {
        String title = (String)params.get("title");
        String message = (String)params.get("message");
        String data = (String)params.get("giftId");
        String objectId = (String)params.get("objectId");
        String facebookIds = (String)params.get("fbIds");

        GameRequestContent.Builder builder = new GameRequestContent.Builder();

        builder.setTitle(title)
        .setMessage(message)
        .setTo(facebookIds)
        .setData(data)
        .setObjectId(objectId)
        .setActionType(GameRequestContent.ActionType.SEND);

        GameRequestContent gameRequestContent = builder.build();
        GameRequestDialog dialog = new GameRequestDialog(this);
        dialog.show(gameRequestContent);
    }

    /**
     * Same as sendFacebookGifts but with the ASKFOR action, asking the recipients for the item
     * instead of sending it.
     */
    public void sendFacebookGiftRequests(Map<String, Object> params) {
         String title = (String)params.get("title");
        String message = (String)params.get("message");
        String data = (String)params.get("giftId");
        String objectId = (String)params.get("objectId");
        String facebookIds = (String)params.get("fbIds");

        GameRequestContent.Builder builder = new GameRequestContent.Builder();

        builder.setTitle(title)
        .setMessage(message)
        .setTo(facebookIds)
        .setData(data)
        .setObjectId(objectId)
        .setActionType(GameRequestContent.ActionType.ASKFOR);

        GameRequestContent gameRequestContent = builder.build();
        GameRequestDialog dialog = new GameRequestDialog(this);
        dialog.show(gameRequestContent);
    }

    /**
     * First creates a bapi record for "staff_" + userName + "_" + locationId. Then it opens an
     * ASKFOR request with data "staff_" + bapiId and no preset recipients. When a recipient opens
     * the request, handleIntent reads this data, claims the id after the six-character prefix and
     * deletes the request.
     */
    public void sendFacebookStaffingRequests(final Map<String, Object> params) {
         final String title = (String)params.get("title");
         final String message = (String)params.get("message");
         final String bapiType = "staff_" + getUserName() + "_" + params.get("locationId");
         final String objectId = (String)params.get("objectId");

         getBapiIdOnSuccess(new SuccessFailureHandler() {

            @Override
            public void success(Object data) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At this point data still names the success argument; the local data
                        // declared on the next line takes over only from there on.
                        String bapiId = (String)data;
                        String data = "staff_" + bapiId;  
                     
                        GameRequestContent.Builder builder = new GameRequestContent.Builder();
                     
                     // No recipients are set, so the player picks them in the dialog.
                     builder.setTitle(title)
                     .setMessage(message)
                     .setData(data)
                     .setObjectId(objectId)
                     .setActionType(GameRequestContent.ActionType.ASKFOR);
                     
                     GameRequestContent gameRequestContent = builder.build();
                     GameRequestDialog dialog = new GameRequestDialog(MainActivity.this);
                     dialog.show(gameRequestContent);
                 }
             });
            }

            @Override
            public void failure(Object data) { }
        }, bapiType);
    }

    /**
     * Creates a bapi record addressed to "EVERYONE", sent from the stored userName and holding
     * bapiType as its value. The new id goes to the handler on this background thread, and a
     * transport or JSON parse error fails with "0".
     */
    public void getBapiIdOnSuccess(final SuccessFailureHandler handler, final String bapiType) {
        new Thread() {

            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl("https://api.backend.example/bapi/create"));
                httppost.addHeader("Content-Type", "application/json");
                Map<String, String> httpParams = new HashMap<String, String>();
                httpParams.put("appId", "YOUR_APP_ID");
                // fromId is the stored userName, so a missing username sends null in the JSON
                // body.
                httpParams.put("fromId", getUserName());
                httpParams.put("toId", "EVERYONE");
                httpParams.put("value", bapiType);
                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams), "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JsonNode responseNode = mapper.readTree(responseString);
                    // This response is not checked for resultType. The bapiId field is taken as
                    // the created id; an answer without one fails with its resultType as text.
                    if (responseNode.has("bapiId")) {
                        String bapiId = responseNode.get("bapiId").asText();
                        handler.success(bapiId);
                    } else {
                        handler.failure(String.valueOf(responseNode.path("resultType").asInt()));
                    }
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (IOException e) {
                    handler.failure("0");
                } 

            }
        }.start();
    }

    /**
     * Claims a bapi id for the stored userName. resultType 2 gives the handler the record's value,
     * the bapiType it was created with. Any other resultType goes to failure as text, and a failed
     * request, a JSON parse error or a missing resultType gives "0".
     */
    public void claimBapiIdOnSuccess(final SuccessFailureHandler handler, final String bapiId) {
        new Thread() {

            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl("https://api.backend.example/bapi/claim"));
                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");

                Map<String, String> httpParams = new HashMap<String, String>();
                httpParams.put("appId", "YOUR_APP_ID");
                httpParams.put("userId", getUserName());
                httpParams.put("bapiId", bapiId);
                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams), "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JsonNode responseNode = mapper.readTree(responseString);
                    // path() returns a missing node rather than null, so intValue() reads 0 for a
                    // reply without resultType and the failure branch runs.
                    if (responseNode.path("resultType").intValue() == 2) {
                        String bapiType = responseNode.get("value").asText();
                        handler.success(bapiType);
                    }
                    else {
                        handler.failure(String.valueOf(responseNode.path("resultType").asInt()));
                    }
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (IOException e) {
                    handler.failure("0");
                } 

            }
        }.start();
    }

    /**
     * Logs in with read permissions, then shows the app invite dialog if the device can show it.
     * The dialog's result returns through callbackManager in onActivityResult. Success sends
     * inviteFinished with completion "0", while cancel and error both send fbLoginFailed. A failed
     * login, or a device that cannot show the dialog, sends nothing.
     */
    public void showFriendPicker(Map<String, Object> params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            doFBLoginOnSuccess(new SuccessFailureHandler() {
                @Override
                public void success(Object data) {
                    if (AppInviteDialog.canShow()) {
                        AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                        .setPreviewImageUrl("https://cdn.example/img/logo1024.png")
                        .build();
                        
                        AppInviteDialog appInviteDialog = new AppInviteDialog(MainActivity.this);
                        // A new dialog is built and its callback registered on callbackManager on
                        // each call.
                        appInviteDialog.registerCallback(callbackManager,
                            new FacebookCallback<AppInviteDialog.Result>() {
                                @Override
                                public void onSuccess(AppInviteDialog.Result result) {
                                    Map<String, String> completionParams = new HashMap<String, String>();
                                    completionParams.put("completion", "0");
                                    callCocosFunction("inviteFinished", completionParams);
                                }

                                @Override
                                public void onCancel() {
                            
                                    callCocosFunction("fbLoginFailed", new HashMap<String, String>());
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    callCocosFunction("fbLoginFailed", new HashMap<String, String>());
                                }
                            });
                        appInviteDialog.show(content);
                    }
                }

                @Override
                public void failure(Object data) {
                
                }
            });
        }
    }

    /**
     * Implemented in the library loaded by the static initializer. callCocosFunction is its only
     * caller here and passes the flattened key=value string.
     */
    private native void receiveMessageFromJava(final String key, final String value);
}

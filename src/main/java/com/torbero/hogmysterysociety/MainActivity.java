package com.torbero.hogmysterysociety;
import android.content.Context;
import android.util.Pair;
import com.facebook.CallbackManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torbero.hogmysterysociety.util.IabHelper;
import com.torbero.hogmysterysociety.util.Inventory;
import java.util.ArrayList;
import java.util.List;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Implementing both Google API client interfaces lets this activity be passed as its own
 * connection and failure listener. It must therefore provide onConnected, onConnectionSuspended
 * and onConnectionFailed.
 */
public class MainActivity extends Cocos2dxActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * This is a non-static inner class, so every handler keeps a reference to an enclosing
     * MainActivity. It can only be created from an instance, for example inside an instance
     * method. Both callbacks take Object, so each implementation has to cast to the type it
     * expects.
     */
    public abstract class SuccessFailureHandler {
        public abstract void failure(Object error);

        public abstract void success(Object result);
    }

    /**
     * IS_FIRST and IS_FIRST_KEY hold the same string, so both name one stored entry. If one is
     * changed without the other, they address different entries.
     */
    private static final String IS_FIRST = "IS_FIRST";
    private static final String IS_FIRST_DEFAULT = "1";
    private static final String IS_FIRST_KEY = "IS_FIRST";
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
    private static final String DEVICE_ID_KEY = "DEVICE_ID";
    private static final String MEDIABRIX_WATCH_KEY = "MEDIABRIX_WATCH_KEY";
    private static final String BAPI_GET_VALUE = "BAPI_GET";
    private static final String BAPI_GET_VALUE_DEFAULT = "-1";

    /**
     * Every default here is a string literal, even numeric ones such as "50" or "-1". They have to
     * be parsed before any arithmetic.
     */
    private static final String ENERGY_VALUE = "ENERGY";
    private static final String ENERGY_VALUE_DEFAULT = "50";
    private static final String GEMS_VALUE = "GEMS";
    private static final String GEMS_VALUE_DEFAULT = "0";
    private static final String CURRENCY_VALUE = "CURRENCY";
    private static final String CURRENCY_VALUE_DEFAULT = "0";
    private static final String TOKENS_VALUE = "TOKENS";
    private static final String QUESTS_VALUE = "QUESTS";
    /**
     * The default is three comma-separated fields. A new default has to keep the same field count
     * and separators as stored values.
     */
    private static final String QUESTS_VALUE_DEFAULT = "0,0,0";
    private static final String MASTERY_VALUE = "MASTERY";
    /**
     * The default is ':'-separated entries, each made of two comma-separated numbers. With
     * "0,0:1,0" that gives two entries, "0,0" and "1,0".
     */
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
    /**
     * The default is two '_'-separated groups, each of the form a,b:c. Any replacement must keep
     * both separators.
     */
    private static final String ITEMS_VALUE_DEFAULT = "0,0:0_0,1:0";
    private static final String BONUSES_VALUE = "BONUSES";
    /**
     * Entries are separated by '_' and each has the form name:x,y. Here that gives two entries,
     * "energyregen" and "gold", both holding 0,0.
     */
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
     * These instance keys are blank finals. Java requires every constructor to assign each of them
     * exactly once, or the class will not compile. Unlike the static keys above, each activity
     * instance holds its own copy.
     */
    private final String BUY_TIMESTAMPS_LOCAL_VALUE;
    private final String BUY_IS_COINS_LOCAL_VALUE;
    private final String BUY_PACK_TIMESTAMPS_LOCAL_VALUE;
    private final String BUY_PACK_NAMES_LOCAL_VALUE;
    private final String BUY_ORIG_AMOUNTS_LOCAL_VALUE;
    private final String BUY_BOUGHT_BONUSES_LOCAL_VALUE;
    private final String HAS_PLAYED_TIME_LIMIT;

    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    private static final int REQUEST_RESOLVE_ERROR = 9015;

    private final String EXPLORE_COUNT_VALUE;
    private final String TRADES_COUNT_VALUE;
    private final String HINTS_USED_VALUE;
    private final String POTIONS_USED_VALUE;
    private final String GIFTED_COUNT_VALUE;
    private final String ACCEPTED_GIFTED_COUNT_VALUE;
    private final String CLAIMED_ACHIEVEMENT_REWARDS_VALUE;
    private final String XPROMO_PAIR_LIST_VALUE;
    private final String MASTERY_TRADER_VALUE;
    private final String VIP_LIST_VALUE;
    private final String COINS_BOUGHT_VALUE;
    private final String GEMS_BOUGHT_VALUE;
    private final String CURRENT_LOCALE;
    private final String FRIENDS_HIGH_SCORES_VALUE;
    private final String FACEBOOK_FRIENDS_VALUE;
    private final String FACEBOOK_FRIENDS_HIGH_SCORES_VALUE;
    private final String HEART_EXPERIENCE_VALUE;

    private final String LOCATION_STAFFING_HELPS;
    private final String USER_REAL_NAME;
    private final String USER_PICTURE;

    private final String IS_HI_RES;
    private final String IS_LEVEL_FIX_APPLIED;

    private final String BOUGHT_ENERGY_PACK_VALUE;
    private final String BOUGHT_LEVEL_PACK_VALUE;
    private final String BOUGHT_AVATAR_PACK_VALUE;
    private final String BOUGHT_REGEN_PACK_VALUE;

    private final String USER_FURNITURE_OWNED_VALUE;
    private final String USER_FURNITURE_VALUE;
    private final String USER_FURNITURE_COLLECT_VALUE;
    private final String FRIEND_FURNITURE_COLLECT_VALUE;
    private final String FURNITURE_COLLECTED;
    private final String FRIEND_FURNITURE_COLLECTED;

    private final String SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE;
    private final String SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE;
    private final String SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE;
    private final String AB_TEST_GROUP;

    private final String ACTIVE_SALE_SET_LOCAL_VALUE;
    private final String ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE;
    private final String ACTIVE_SALE_PACK_LOCAL_VALUE;
    private final String ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE;
    private final String ACTIVE_SALE_KEY_PACK_END_TIMESTAMP_LOCAL_VALUE;
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_AMOUNT;
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_VALUE;
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_BEST_AMOUNT;
    private final String ACTIVE_SALE_KEY_PACK_LOCAL_BEST_VALUE;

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
     * TYPE_NONE sits at -1, outside the 0 to 2 range of the codes below, so it can never be
     * mistaken for one of them. Any new code should keep clear of -1.
     */
    private static final int TYPE_NONE = -1;
    public static final int ENERGY_FULL_CODE = 0;
    public static final int COME_BACK = 1;
    public static final int COME_BACK_2 = 2;

    /**
     * Each field name repeats the number inside its string; for example, coins_31750 holds
     * "hog2coins31750". Keep name and value in step when adding or changing one.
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
     * The IS_AMAZON, IS_ANDROID and IS_NOOK flags below are substring tests on this value. With
     * "hog2-and", IS_ANDROID is true and the other two are false. Changing the suffix flips the
     * flags, and any value that happens to contain "-and" also sets IS_ANDROID.
     */
    private static final String TRACKING_APP = "hog2-and";
    // === Nook/Amazon flags (computed from TRACKING_APP) ===
    private boolean IS_AMAZON = TRACKING_APP.contains("-amzn");
    private boolean IS_ANDROID = TRACKING_APP.contains("-and");
    private boolean IS_NOOK = TRACKING_APP.contains("-nook");

    /**
     * The request codes are strings, so compare them with equals rather than ==. The numbering
     * runs "0" to "18" and then continues at "20".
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

    private final String DEFAULT_AD_FILTER;
    private final String HELPER_AD_FILTER;
    private final String NO_MORE_ADS_KEY;

    private final String INCENT_TIMESTAMP_1_KEY;
    private final String INCENT_TIMESTAMP_2_KEY;
    private final String INCENT_TIMESTAMP_3_KEY;
    private final String INCENT_TIMESTAMP_4_KEY;
    private final String INCENT_TIMESTAMP_5_KEY;
    private final String INCENT_TIMESTAMP_6_KEY;
    private final String INCENT_TIMESTAMP_7_KEY;
    private final String INCENT_TIMESTAMP_8_KEY;
    private final String INCENT_TIMESTAMP_9_KEY;
    private final String INCENT_TIMESTAMP_10_KEY;
    private final static String USE_SMALL_BUTTONS = "USE_SMALL_BUTTONS";

    // Facebook
    static boolean fbIdSet = false, fbFriendsSet = false;

    static {
        // This runs once, when the class is loaded and before any activity instance exists. If the
        // "hog2" library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("hog2");
    }

    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;

    private boolean mIntentInProgress;

    private boolean mResolvingError;

    private final int REQUEST_LEADERBOARD;

    /**
     * These reuse 0 and 1, the same numbers as ENERGY_FULL_CODE and COME_BACK. The two groups are
     * separate value spaces and must not be compared with each other.
     */
    private static final int TYPE_HELPER = 0;
    private static final int TYPE_SUCCESS = 1;

    private String pendingSuccessAdType = "";
    private String pendingHelperAdType = "";
    private String pendingNeutralAdType = "";

    private static Context mContext;
    List<SuccessFailureHandler> currentLoginHandlers;

    private int waitingVideoType;
    /**
     * This is static, so its value carries over to any new MainActivity created in the same
     * process. It does not reset when the activity is recreated.
     */
    private static boolean triedToStartGoogle = false;

    private final String SCORE_AD;
    private final String LEVEL_AD;
    private final String ENERGY_AD;
    private final String MYSTERY_AD;
    private final String TIME_AD;
    private final String HINT_AD;
    private final String BONUS_AD;

    int adCount, adCountMod;
    boolean loadingNeutralVideo;

    private final String DEFAULT_FILTER;
    private String videoCallback;
    ArrayList<Pair<String, Integer>> weights;
    private SuccessFailureHandler pendingGooglePlayLoginHandler = null;

    /**
     * These are instance fields, so both start as false again in every new activity instance. They
     * do not persist like the static flags.
     */
    boolean needsToShowMediaBrix = false, cancelledGooglePlayThisSession;
    private boolean isFirstBool = false;
    String energyForVideoString, pendingHelperAd, pendingLongAdName;
    boolean isWaiting = false;
    private String pendingBonus;
    private Inventory mInventory;
    private boolean declinedMail = false;

    CallbackManager callbackManager;

    /**
     * This is static, so it is shared by all instances and refers to at most one activity at a
     * time.
     */
    public static MainActivity mainActivity;

    private IabHelper iabHelper;

}

package com.torbero.hogmysterysociety;

import android.content.Context;
import android.content.SharedPreferences;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Keeps the game's saved state as strings in the "DEFAULT" preferences file and posts tracking
 * events over HTTP.
 */
public class MainActivity extends Cocos2dxActivity implements  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Stays false until requestValues runs. It is true only on the run that still read IS_FIRST as
     * "1".
     */
    private boolean isFirstBool;

    public void saveValue(Map<String, Object> args) {      
        String key = (String) args.get("key");
        String value = (String) args.get("value");
        SharedPreferences settings;
        // All keys are stored in the "DEFAULT" file, the same file that requestValues and
        // getDeviceId_2 read. A key saved here must match the key read there exactly.
        settings = getSharedPreferences("DEFAULT",Context.MODE_PRIVATE);
        // Both casts above throw ClassCastException if an entry is not a String. A null value
        // removes the key, so requestValues then falls back to its default.
        settings.edit().putString(key, value).commit();
    }

    public void logEmail() {
    }
    
    public void logData(final Map<String, Object> args) {     
        // Events logged this way never carry extra parameters.
        logAction((String) args.get("action"), (String) args.get("trackingCode"), null);
    }

    private String getUserId_2()
    {
        // The user id is the device id, so userId and deviceId in a log event always hold the same
        // value.
        return getDeviceId_2();
    }

    /**
     * Returns the stored device id, creating and storing a random UUID on first use.
     */
    private String getDeviceId_2() {
        SharedPreferences settings;
        settings = getSharedPreferences("DEFAULT",Context.MODE_PRIVATE);
        // The default UUID is generated on every call, even when an id is already stored. It is
        // kept only when DEVICE_ID is absent.
        String deviceId = settings.getString("DEVICE_ID", generatedUUID());
        // Writing the id back on every call stores a new id the first time, so later calls and
        // later starts return the same one.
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

                // This runs off the main thread because Android rejects network calls made there.
                // Any IOException, including a failed connection, is printed and the event is
                // dropped with no retry.
                public void run(){
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost("http://api.telemetry.example/log/logpost");
                    httppost.addHeader("Content-Type", "application/json");
                    httppost.addHeader("Accept","application/json");

                    try {
                        Map<String,Object> jsonparams = new HashMap<>();
                        jsonparams.put("action", action);
                        jsonparams.put("trackingCode", trackingCode);
                        jsonparams.put("appId", "hog2-and");
                        // Each of these lookups reads and rewrites DEVICE_ID in SharedPreferences
                        // from this background thread.
                        jsonparams.put("deviceId", getDeviceId_2());
                        jsonparams.put("userId", getUserId_2());

                        ObjectMapper mapper = new ObjectMapper();
                        String params = mapper.writeValueAsString(jsonparams);


                        httppost.setEntity(new StringEntity(params));
                        HttpResponse response = httpclient.execute(httppost);

                        // The response body is not read.
                        BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    } catch (IOException e) {
                        // Jackson's JsonProcessingException is an IOException, so a serialization
                        // failure also ends up here.
                        e.printStackTrace();
                    }
                }}.start();
    }

    public void requestValues() {
        SharedPreferences settings;
        settings = getSharedPreferences("DEFAULT",Context.MODE_PRIVATE);
        // Every value is stored as a string, numbers included. A missing key yields the default
        // given here, so a new install starts from these values.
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
        // This value is not read from preferences. Like LOAD_ANDROID, RUNTIME and IS_HI_RES below,
        // it is always sent as a fixed value, and saveValue cannot change it.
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
        // The key ends in an underscore, and the same spelling is used when the value is passed
        // on. A value saved without the underscore is not seen here.
        String facebookFriendsHighScores = settings.getString("FACEBOOK_FRIENDS_HIGH_SCORES_VALUE_", "-1");

        String locationStaffingHelps = settings.getString("LOCATION_STAFFING_HELPS", "-1");

        String userRealName = settings.getString("USER_REAL_NAME", "_");
        String userPicture = settings.getString("USER_PICTURE", "_");

        String isLevelFixApplied = settings.getString("IS_LEVEL_FIX_APPLIED", "0");

        //android save flag
        String loadAndroid = "0";
        String isFirst = settings.getString("IS_FIRST", "1");

        // Remembers on the activity whether this is the first start.
        isFirstBool = isFirst.equals("1");

        String runtime = "goog";

        //hi res flag
        String ishires = "0";

        //this sets that it's no longer first time set up!
        settings.edit().putString("IS_FIRST", "0").commit();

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

        // The group is derived from the device id on each call. It is never read from or stored
        // under AB_TEST_GROUP.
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

        // Every key read above is passed here, with its default when absent.
        callCocosFunction("setStartUpValues", params);

    }


    /**
     * Splits users into 48 groups by the hash of the device id. Calling it creates and stores a
     * device id if none exists yet.
     */
    public String getAbTestGroup() {
        // Number of A/B test groups.
        int numGroups = 48;
        int hashCode = getUserId_2().hashCode();
        // The result runs from -47 to 47, because String.hashCode can be negative and % keeps the
        // sign of the dividend. A hash of -50 gives "-2" and a hash of 50 gives "2". The group
        // stays the same for a device only as long as DEVICE_ID stays stored.
        return Integer.toString(hashCode % numGroups);
    }
}

package com.torbero.hogmysterysociety;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import bolts.AppLinks;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    private final String DEFAULT_AD_FILTER = "default";
    private final String HELPER_AD_FILTER = "helper";

	List<SuccessFailureHandler> currentLoginHandlers = new ArrayList<SuccessFailureHandler>();

    private final String NO_MORE_ADS_KEY = "NO_MORE_ADS";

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
    
    /**
     * Request code for the leaderboard activity result. It must stay distinct from any other
     * request code this activity uses.
     */
    private final int REQUEST_LEADERBOARD = 9031;
    
    private boolean isFirstBool = false;
    
    private final String BUY_TIMESTAMPS_LOCAL_VALUE = "BUY_TIMESTAMPS_LOCAL_VALUE";
    private final String BUY_IS_COINS_LOCAL_VALUE = "BUY_IS_COINS_LOCAL_VALUE";
    private final String BUY_PACK_TIMESTAMPS_LOCAL_VALUE = "BUY_PACK_TIMESTAMPS_LOCAL_VALUE";
    private final String BUY_PACK_NAMES_LOCAL_VALUE = "BUY_PACK_NAMES_LOCAL_VALUE";
    private final String BUY_ORIG_AMOUNTS_LOCAL_VALUE = "BUY_ORIG_AMOUNTS_LOCAL_VALUE";
    private final String BUY_BOUGHT_BONUSES_LOCAL_VALUE = "BUY_BOUGHT_BONUSES_LOCAL_VALUE";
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
    
    private final String BOUGHT_ENERGY_PACK_VALUE = "BOUGHT_ENERGY_PACK_VALUE";
    private final String BOUGHT_LEVEL_PACK_VALUE = "BOUGHT_LEVEL_PACK_VALUE";
    private final String BOUGHT_AVATAR_PACK_VALUE = "BOUGHT_AVATAR_PACK_VALUE";
    private final String BOUGHT_REGEN_PACK_VALUE = "BOUGHT_REGEN_PACK_VALUE";
    private final String HAS_PLAYED_TIME_LIMIT = "HAS_PLAYED_TIME_LIMIT";
    private final String SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE = "SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE";
    private final String SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE = "SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE";
    private final String SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE = "SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE";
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
    private final String LOCATION_STAFFING_HELPS = "LOCATION_STAFFING_HELPS";
    private final String USER_REAL_NAME = "USER_REAL_NAME";
    private final String USER_PICTURE = "USER_PICTURE";
    private final String IS_HI_RES = "IS_HI_RES";
    private final String IS_LEVEL_FIX_APPLIED = "IS_LEVEL_FIX_APPLIED";

    private final String HEART_EXPERIENCE_VALUE = "HEART_EXPERIENCE_VALUE";
    private final String USER_FURNITURE_OWNED_VALUE = "USER_FURNITURE_OWNED_VALUE";
    private final String USER_FURNITURE_VALUE = "USER_FURNITURE_VALUE";
    private final String USER_FURNITURE_COLLECT_VALUE = "USER_FURNITURE_COLLECT_VALUE";

    
    private final String FRIEND_FURNITURE_COLLECT_VALUE = "FRIEND_FURNITURE_COLLECT_VALUE";
    
    private final String FURNITURE_COLLECTED = "FURNITURE_COLLECTED";
    private final String FRIEND_FURNITURE_COLLECTED = "FRIEND_FURNITURE_COLLECTED";

    private int waitingVideoType = -1;

    private final String DEFAULT_FILTER = "DEFAULT";
    private String videoCallback = "";
    int adCount = 0;
    int adCountMod = 2;
    boolean loadingNeutralVideo = false;
    ArrayList<Pair<String,Integer>> weights = new ArrayList<Pair<String,Integer>>();
    private boolean mResolvingError = false;

    // Advertising
    private final String SCORE_AD = "Android_Reward_Zone_Score";
    private final String LEVEL_AD = "Android_Reward_Zone_Level";
    private final String ENERGY_AD = "Android_Rescue_Energy";
    private final String TIME_AD = "Android_Rescue_Time";
    private final String HINT_AD = "Android_Rescue_Hint";
    private final String MYSTERY_AD = "Android_Rescue_Mystery";
    private final String BONUS_AD = "Android_Rescue_Bonus";

    public MainActivity() {
        energyForVideoString = "30";
        cancelledGooglePlayThisSession = false;
    }

	public static Context getContext() {
        return mContext;
    }

    public void grantBeeCoins(int energy) {
        final Map<String, String> values = new HashMap<String, String>();
        // The amount is sent as a decimal string under the "coins" key, e.g. 25 becomes "25".
        values.put("coins", String.valueOf(energy));
        // callCocosFunction is invoked on the GL thread. The map is final so the Runnable can
        // capture it, and it is not touched after posting.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.callCocosFunction("giveBeeReward", values);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() still returns the launch intent rather than this
        // one.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    // Handles Facebook app links: either claims a "bapiId" directly or resolves "request_ids" via the Graph API
    private void handleIntent(Intent intent) {
        boolean didntCheckUri = false;
        // Returns null for an intent that is not an app link, in which case nothing is claimed.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
            String bapiId = targetUrl.getQueryParameter("bapiId");
            // A bapiId takes priority over request_ids. When both are present, request_ids is
            // ignored.
            if (bapiId != null) {
                claimBapiIdOnSuccess(new SuccessFailureHandler() {
                    @Override
                    public void success(Object obj) {
                        // A successful claim hands back its type as a String. Types starting with
                        // "staff_" are not forwarded; only other types reach claimedBapiType.
                        String bapiType = (String) obj;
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
                        // Failures go through the same Cocos callback, distinguished by the
                        // "failure_" prefix. For example, an error type "X" arrives as
                        // "failure_X".
                        String bapiType = "failure_" + errorType;
                        Map<String, String> cocosparams = new HashMap<String, String>();
                        cocosparams.put("bapiType", bapiType);
                        MainActivity.this.callCocosFunction("claimedBapiType", cocosparams);
                    }
                }, bapiId);
            } else {
                final String requestIds = targetUrl.getQueryParameter("request_ids");
                if (requestIds != null) {
                    // executeAndWait blocks until the Graph response arrives, so the request runs
                    // on its own thread rather than the thread that delivered the intent.
                    new Thread() {
                        @Override
                        public void run() {
                            // Passing the "ids" parameter to the root path fetches every
                            // comma-separated request id in one call. The response object is keyed
                            // by those ids, and each key is later passed to deleteNotification.
                            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                                    "/", new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    try {
                                        // On a failed request this can be null. The resulting
                                        // exception is swallowed by the catch below, and no
                                        // request id is deleted.
                                        JSONObject responseObject = response.getJSONObject();
                                        Iterator<String> keys = responseObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            // org.json's getString throws rather than returning
                                            // null when "data" is missing, so the catch below ends
                                            // the whole loop at that entry. That entry and every
                                            // key after it are then never claimed or deleted.
                                            String data = responseObject.getJSONObject(key).getString("data");
                                            if (data != null && data.startsWith("staff_")) {
                                                // "staff_" is six characters, so "staff_42" yields
                                                // the id "42".
                                                String bapiId = data.substring(6);
                                                // Both handlers are empty, so the claim's outcome
                                                // for a request id is neither reported to Cocos nor
                                                // retried.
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

    private void deleteNotification(final String graphId) {
        try {
            // Every deleted request gets its own thread, and a failed deletion is neither retried
            // nor reported.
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
}

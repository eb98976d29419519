package com.torbero.hogmysterysociety;
import android.content.SharedPreferences;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysafen.connector.FGLConnector;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Bridges the Cocos layer and Android. It dispatches string messages, runs backend HTTP calls and
 * sends results back by method name.
 */
public class MainActivity extends Cocos2dxActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Must be assigned before receiveMessage is called, or the dispatch throws a
     * NullPointerException.
     */
    public static MainActivity mainActivity;


    public void callCocosFunction(String methodName, Map<String,String> paramsMap){
        String params = "";
        if(paramsMap != null){
            for(String key : paramsMap.keySet()){
                // Entries are joined as key=value with "|" between them, in HashMap order rather
                // than insertion order, so a value containing "|" or "=" cannot be split apart
                // again. For example, requestId 3 and response "_" give "requestId=3|response=_"
                // or the reverse.
                params += key + "=" + paramsMap.get(key) + "|";
            }
        }

        // Drops the trailing "|". A null or empty map sends an empty string.
        if(params.length() > 0){params = params.substring(0,params.length()-1);}
        receiveMessageFromJava(methodName, params);
    }

    /**
     * Any parse error, including null or malformed JSON, yields an empty mutable map, so callers
     * see null for every key.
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
        // Mode 0 is MODE_PRIVATE. These getters return null when nothing has been saved.
        SharedPreferences prefs = getSharedPreferences("DEFAULT", 0);
        String userName = prefs.getString("USER_NAME",null);
        return userName;
    }

    public String getUserKey(){
        SharedPreferences prefs = getSharedPreferences("DEFAULT", 0);
        String key = prefs.getString("USER_KEY",null);
        return key;
    }

    /**
     * Type codes run "0" to "22", and "19" has no endpoint. A null type throws a
     * NullPointerException, and an unknown code returns null, which makes makeWebRequest do
     * nothing.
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
     * Builds the query for one backend call. Every request carries appId and v=3, and index is
     * echoed back as requestId in the callback. Types 8 and 17 send nothing else.
     */
    public void makeWebRequest(Map<String,Object> params){
        // The cast requires type to be a String if it is present. A JSON number here throws a
        // ClassCastException.
        String type = (String) params.get("type");
        String endpoint = getEndpointForType(type);
        if(endpoint != null){
            String index = (String) params.get("index");
            String param1 = (String) params.get("param1");
            String param2 = (String) params.get("param2");
            String param3 = (String) params.get("param3");

            Map<String,Object> paramsMap = new HashMap<String,Object>();
            paramsMap.put("appId","YOUR_APP_ID");

            if(type.equals("0")){
                // userName and key stay null until saveUserDetails has stored them.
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
                String hs = (String) params.get("highScores");
                // split drops trailing empty strings, so "10,,5," becomes ["10", "", "5"]. A
                // missing highScores entry throws a NullPointerException here.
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

            // HashMap order means v is not guaranteed to come last in the query.
            paramsMap.put("v","3");


            // Only type 18 is posted as JSON, which keeps highScores a JSON array. Through
            // doWebRequest the list would be sent as its String.valueOf text.
            if(type.equals("18")){
                doPostWebRequest(endpoint,paramsMap,index);
            } else {
                doWebRequest(endpoint,paramsMap,index);
            }

        }
    }






    public void saveUserDetails(Map<String,Object> params){
        String username = (String) params.get("username");
        String key = (String) params.get("secretkey");
        SharedPreferences prefs = getSharedPreferences("DEFAULT", 0);
        // commit writes synchronously. A null username or secretkey removes that preference, so
        // the getters return null again.
        prefs.edit().putString("USER_NAME", username).putString("USER_KEY",key).commit();
    }



    /**
     * Runs the POST on a new thread for each call. Results return through processWebResponse or
     * processWebFailure, keyed by index.
     */
    public void doPostWebRequest(String endpoint,final Map<String,Object> params,final String index){
        final String url = "https://api.game-backend.example/bapi/";
        String compositeUrl = url + endpoint;
        final String finalUrl = compositeUrl;

        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(finalUrl);
                httppost.addHeader("Content-Type", "application/json");

                // The entries are copied into a plain map before being serialized as the JSON
                // body.
                Map updatedParams = new HashMap();

                for(String key : params.keySet()){
                    updatedParams.put(key,params.get(key));
                }

                try {
                    // A Jackson serialization error is a JsonProcessingException, which is an
                    // IOException, so it also ends in the failure branch.
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(updatedParams)));
                    HttpResponse response = httpclient.execute(httppost);
                    String responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // An empty body becomes "_", so the callback always carries a non-empty
                    // response value. Failures use the same marker.
                    if(responseResult.equals("")){
                        responseResult = "_";
                    }
                    // An HTML page in place of the expected body is routed to processWebFailure.
                    // The status code is not checked otherwise.
                    if(responseResult.contains("<html>")){
                        throw new IOException("Bad response from server");
                    }
                    final Map<String,String> callbackParams = new HashMap<String,String>();
                    callbackParams.put("requestId",index);
                    callbackParams.put("response",responseResult);
                    // The success callback is posted to the main looper so that callCocosFunction
                    // runs on the UI thread.
                    Handler uiHandler = new Handler(getContext().getMainLooper());
                    uiHandler.post(new Runnable() { // This runs on the UI thread
                        @Override
                        public void run() {
                            callCocosFunction("processWebResponse", callbackParams);
                        }
                    });
                } catch (ClientProtocolException e) {
                    Map<String,String> fparams = new HashMap<String,String>();
                    fparams.put("requestId",index);
                    fparams.put("response","_");
                    callCocosFunction("processWebFailure", fparams);
                } catch (IOException e) {
                    Map<String,String> fparams = new HashMap<String,String>();
                    fparams.put("requestId",index);
                    fparams.put("response","_");
                    callCocosFunction("processWebFailure", fparams);
                }
            }
        };
        thread.start();
    }

    /**
     * Same flow as doPostWebRequest, but every parameter travels URL-encoded in the query string.
     */
    public void doWebRequest(String endpoint, Map<String,Object> params, final String index){
        final String url = "https://api.game-backend.example/bapi/";
        String compositeUrl = url + endpoint;
        int i = 0;

        // The first key is preceded by "?" and every later one by "&". For example, appId and v
        // for get_time give ".../get_time?appId=...&v=3", in HashMap order.
        for(String key : params.keySet()){
            if(i == 0){
                compositeUrl += "?";
            } else {
                compositeUrl += "&";
            }
            compositeUrl += key;
            compositeUrl += "=";
            try {
                // String.valueOf turns a null value, such as a userName never saved, into the
                // literal "null". Keys are appended without encoding.
                compositeUrl += URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                compositeUrl += params.get(key);
            }
            i++;
        }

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
                    Map<String,String> fparams = new HashMap<String,String>();
                    fparams.put("requestId",index);
                    fparams.put("response","_");
                    callCocosFunction("processWebFailure", fparams);
                } catch (IOException e) {
                    Map<String,String> fparams = new HashMap<String,String>();
                    fparams.put("requestId",index);
                    fparams.put("response","_");
                    callCocosFunction("processWebFailure", fparams);
                }
            }
        };
        thread.start();
    }




    /**
     * Static entry point for messages from the Cocos side. It needs mainActivity to be set for
     * every method except markNufEndPoint. Unknown method names are ignored.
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
            mainActivity.getNumVideoViews(paramsMap);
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
            Map<String,Object> eventValue = new HashMap<String, Object>();
            // Reports completion with the fixed value 1 under the event name "event".
            eventValue.put("NUF_COMPLETE", 1);
            AppsFlyerLib.getInstance().trackEvent(getContext(), "event", eventValue);
        }
    }


    /**
     * Consumed by tryPlayFakeBTMVideo when waitingVideoType is 0.
     */
    String pendingHelperAd;
    /**
     * 0 selects the helper ad and 1 the success ad. Any other value shows nothing. The field
     * starts at 0, so before any assignment a call takes the helper-ad path.
     */
    private int waitingVideoType;
    private String videoCallback;
    /**
     * Starts empty so that showSuccessAd never receives null from this field.
     */
    private String pendingSuccessAdType = "";

    /**
     * Keeps a null network name from being logged as "fakeBTM_null".
     */
    private String notNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Shows at most one pending ad per arming. The type from params is kept in videoCallback.
     */
    private void tryPlayFakeBTMVideo(Map<String,Object> params){
        videoCallback = (String) params.get("type");

        if (waitingVideoType == 0) {
            logAction("adAttempt", "fakeBTM_"+ notNull(FGLConnector.getHelperAdNetworkName("default")),null);
            FGLConnector.showHelperAd(pendingHelperAd, "default");
        } else if (waitingVideoType == 1) {
            logAction("adAttempt", "fakeBTM_"+ notNull(FGLConnector.getSuccessAdNetworkName("default")),null);
            FGLConnector.showSuccessAd(pendingSuccessAdType, "default");
        }

        // Reset after every call, so a second call shows nothing until waitingVideoType is set to
        // 0 or 1 again.
        waitingVideoType = -1;
    }

}

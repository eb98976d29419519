package com.torbero.hogmysterysociety;

import android.os.Build;
import android.os.Bundle;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Both flags are static, so each guarded task runs at most once per process and is never reset
     * here. Each flag is set before its worker thread starts, so a repeat call while a request is
     * still running starts nothing. A failed request is not retried either.
     */
    static boolean fbIdSet = false;
    static boolean fbFriendsSet = false;

    CallbackManager callbackManager;

    /**
     * Callbacks can arrive on background threads. Failure data from the HTTP helpers is a result
     * code as a string.
     */
    public abstract class SuccessFailureHandler {
		public abstract void success(Object data);
		public abstract void failure(Object data);
	}

    public void setFBIdOnWeb(final String fbId, final String sessionKey) {
        // The friend list is requested on every call. Its own flag and permission check decide
        // whether it actually runs.
        getUserFBFriends();
        // This needs a current, unexpired access token. Without one, nothing is posted and the
        // flag stays false, so a later call can try again.
        if (!fbIdSet && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            fbIdSet = true;
            setFBDetails();

            // Network work runs off the main thread, because Android rejects network calls on the
            // main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String url = "https://api.backend.example/bapi/set_fb_id";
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
                            httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams)));
                            HttpResponse response = null;
                            response = httpclient.execute(httppost);
                            // The body is read and discarded. Only the side effect on the server
                            // matters here.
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
                                // The "_" defaults apply only when the fields exist but hold
                                // placeholder-free values. org.json's get throws on a missing key,
                                // and the catch below then skips the Cocos call entirely.
                                String realName = "_";
                                String picture = "_";
                                JSONObject object = response.getJSONObject();
                                try {
                                    if (object.get("first_name").toString() != null) {
                                        realName = object.get("first_name").toString();
                                    }
                                    // The picture URL sits two levels down, at picture.data.url,
                                    // in the Graph response.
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
                        // These fields must match the keys read in the callback above.
                        bundle.putString("fields", "picture,first_name,id");
                        request.setParameters(bundle);
                        // This blocks the worker thread until the Graph request finishes.
                        request.executeAndWait();
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


/**
 * The login outcome is ignored. This only triggers the login.
 */
public void doFBConnect() {
    doFBLoginOnSuccess(new SuccessFailureHandler() {
        @Override
        public void success(Object data) { }

        @Override
        public void failure(Object data) { }
    });
}

    public void doFBLoginOnSuccess(final SuccessFailureHandler handler) {
        // These are the default read permissions used when the caller specifies none.
        doFBLoginOnSuccess(handler, Arrays.asList("email", "user_friends", "public_profile"));
    }
    
    public void getUserFBFriends() {
        // This also needs the user_friends permission on the current token. Otherwise the friend
        // list is never requested.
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
                                            // The friend ids collected here are sent to the
                                            // backend. The Graph array is kept so each user can
                                            // later be matched back to a picture and name.
                                            final JSONArray fbFriends = response.getJSONObject().getJSONArray("data");
                                            List<String> friendIds = new ArrayList<String>();
                                            for (int i = 0; i < fbFriends.length(); i++) {
                                                friendIds.add(fbFriends.getJSONObject(i).get("id").toString());
                                            }
                                            // On success the backend returns a JSON string with
                                            // hogUserList, hogUserScores and uidMappings.
                                            getFBFriendsOnSuccess(new SuccessFailureHandler() {
                                                @Override
                                                public void success(Object data) {
                                                    try {
                                                        ObjectMapper mapper = new ObjectMapper();
                                                        // The success data is expected to be that JSON text
                                                        // as a String.
                                                        JsonNode webResult = mapper.readTree((String)data);
                                                        JsonNode userList = webResult.get("hogUserList");
                                                        JsonNode userScores = webResult.get("hogUserScores");
                                                        JsonNode uidMappings = webResult.get("uidMappings");
                                                        List<Map<String, Object>> friendData = new ArrayList<Map<String, Object>>();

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
                                                            // Only the first matching list is used. A friend
                                                            // with no matching list gets an empty highScores
                                                            // list.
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
                                                           // The first uidMappings entry with the same userName
                                                           // supplies fbId. The loop below then uses that fbId
                                                           // to find the matching Graph friend.
                                                           for (int j = 0; j < uidMappings.size(); j++) {
                                                               if (uidMappings.get(j).get("userName").asText().equals(friendObject.get("userName").asText())) {
                                                                friendParseData.put("fbId", uidMappings.get(j).get("socialNetworkId").asText());
                                                                break;
                                                            }
                                                        }

                                                        for(int j = 0; j < fbFriends.length(); j++) {
                                                            // Picture and realName are set only when a Graph
                                                            // friend has the same id. Otherwise those keys are
                                                            // absent for this friend.
                                                            if (((String)friendParseData.get("fbId")).equals(fbFriends.getJSONObject(j).getString("id"))) {
                                                                if (fbFriends.getJSONObject(j).get("picture") != null && fbFriends.getJSONObject(j).getJSONObject("picture").getString("data") != null) {
                                                                   friendParseData.put("picture", fbFriends.getJSONObject(j).getJSONObject("picture").getJSONObject("data").getString("url"));
                                                               }
                                                               else {
                                                                   friendParseData.put("picture", "None");
                                                               }

                                                               // Keeps only ASCII letters, digits, spaces and
                                                               // hyphens. For example, "Zoë O'Neil" becomes "Zo
                                                               // ONeil".
                                                               String strippedReplacementName = fbFriends.getJSONObject(j).get("name").toString().replaceAll("[^A-Za-z0-9 -]", "");

                                                               friendParseData.put("realName", strippedReplacementName);
                                                               break;
                                                           }
                                                       }
                                                       for (int j = 0; j < highScores.size(); j++) {
                                                           // Only the numeric score is kept. Jackson's asInt
                                                           // gives 0 for a missing or non-numeric value.
                                                           minifiedHighScores.add(Integer.valueOf(highScores.get(j).get("score").asInt()));
                                                       }
                                                       friendParseData.put("highScores", minifiedHighScores);
                                                       friendData.add(friendParseData);
                                                   }
                                                   Map<String, String> params = new HashMap<String, String>();
                                                   // The list is sent as one JSON string under
                                                   // "friends" because callCocosFunction takes a map of
                                                   // strings.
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
Bundle bundle = new Bundle();
bundle.putString("fields", "picture,name,id");
request.setParameters(bundle);
request.executeAndWait();
}
}.start();
}
}

    /**
     * The server reports how many claims exist for the given value. The count is delivered as
     * text.
     */
    public void getBapiClaimListOnSuccess(final SuccessFailureHandler handler, final String value) {
        new Thread() {

            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.backend.example/bapi/get_claims_count_by_value");
                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");

                Map<String, String> httpParams = new HashMap<String, String>();
                httpParams.put("appId", "YOUR_APP_ID");
                httpParams.put("userId", getUserName());
                httpParams.put("value", value);
                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams)));
                    HttpResponse response = null;
                    response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JsonNode responseNode;
                    responseNode = mapper.readTree(responseString);
                    // A resultType of 2 means success. Any other code is passed to failure as a
                    // string. Transport errors, and unparseable JSON (a Jackson IOException),
                    // report "0" instead.
                    if (responseNode.get("resultType").intValue() == 2) {
                        String claimCount = responseNode.get("claimCount").asText();
                        handler.success(claimCount);
                    }
                    else {
                        handler.failure(String.valueOf(responseNode.get("resultType").asInt()));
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
     * The params map must hold locationId and value as Strings. locationId is echoed back to Cocos
     * with the count so the script can tell which location it belongs to.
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
                
                // This call runs on the worker thread that did the HTTP request.
                callCocosFunction("setClaimedStaffing", cocosparams);
            }

            @Override
            public void failure(Object data) {
               
            }
        }, value);
 }

    /**
     * Sends gifts with the SEND action. fbIds is passed as-is to setTo, and giftId becomes the
     * request data.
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
     * Identical to sendFacebookGifts except for the ASKFOR action, which asks the recipients for
     * the item instead.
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

    public void sendFacebookStaffingRequests(final Map<String, Object> params) {
         final String title = (String)params.get("title");
         final String message = (String)params.get("message");
         // The request value combines the user name and location. For example, user "ann" at
         // location "7" gives "staff_ann_7".
         final String bapiType = "staff_" + getUserName() + "_" + params.get("locationId");
         final String objectId = (String)params.get("objectId");

         getBapiIdOnSuccess(new SuccessFailureHandler() {

            @Override
            public void success(Object data) {

                // The success callback runs on the worker thread, so the dialog is shown on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String bapiId = (String)data;
                        // Game request data becomes "staff_" plus the server id. For example, id
                        // "42" gives "staff_42". No recipients are set here, unlike the gift
                        // requests.
                        String data = "staff_" + bapiId;  
                     
                        GameRequestContent.Builder builder = new GameRequestContent.Builder();
                     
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

    public void getBapiIdOnSuccess(final SuccessFailureHandler handler, final String bapiType) {
        new Thread() {

            @Override
            public void run() {
                HttpClient httpclient;
                httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.backend.example/bapi/create");
                httppost.addHeader("Content-Type", "application/json");
                Map<String, String> httpParams = new HashMap<String, String>();
                httpParams.put("appId", "YOUR_APP_ID");
                httpParams.put("fromId", getUserName());
                // The request is created for everyone rather than one recipient. Recipients then
                // claim it through the claim call.
                httpParams.put("toId", "EVERYONE");
                httpParams.put("value", bapiType);
                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams)));
                    HttpResponse response = null;
                    response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JsonNode responseNode = mapper.readTree(responseString);
                    // This response is not checked for resultType. The bapiId field is taken as
                    // the created id.
                    String bapiId = responseNode.get("bapiId").asText();
                    handler.success(bapiId);
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (IOException e) {
                    handler.failure("0");
                } 

            }
        }.start();
    }

    /**
     * Claims a previously created request for the current user. On success the handler receives
     * the stored value.
     */
    public void claimBapiIdOnSuccess(final SuccessFailureHandler handler, final String bapiId) {
        new Thread() {

            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.backend.example/bapi/claim");
                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");

                Map<String, String> httpParams = new HashMap<String, String>();
                httpParams.put("appId", "YOUR_APP_ID");
                httpParams.put("userId", getUserName());
                httpParams.put("bapiId", bapiId);
                try {
                    httppost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(httpParams)));
                    HttpResponse response = null;
                    response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JsonNode responseNode;
                    responseNode = mapper.readTree(responseString);
                    // Same result convention as the claim-count call: 2 is success, any other code
                    // goes to failure as text, and I/O errors give "0". On success the claimed
                    // value is returned.
                    if (responseNode.get("resultType").intValue() == 2) {
                        String bapiType = responseNode.get("value").asText();
                        handler.success(bapiType);
                    }
                    else {
                        handler.failure(String.valueOf(responseNode.get("resultType").asInt()));
                    }
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (IOException e) {
                    handler.failure("0");
                } 

            }
        }.start();
    }

    public void showFriendPicker(Map<String, Object> params) {
        // Below API 14 nothing happens, and Cocos gets no callback.
        if (Build.VERSION.SDK_INT >= 14) {
            doFBLoginOnSuccess(new SuccessFailureHandler() {
                @Override
                public void success(Object data) {
                    // If the invite dialog cannot be shown, Cocos gets no callback.
                    if (AppInviteDialog.canShow()) {
                        AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                        .setPreviewImageUrl("https://cdn.example/img/logo1024.png")
                        .build();
                        
                        AppInviteDialog appInviteDialog = new AppInviteDialog(MainActivity.this);
                        // Dialog results arrive through callbackManager.
                        appInviteDialog.registerCallback(callbackManager,
                            new FacebookCallback<AppInviteDialog.Result>() {
                                @Override
                                public void onSuccess(AppInviteDialog.Result result) {
                                    Map<String, String> completionParams = new HashMap<String, String>();
                                    // A completed invite reports completion "0".
                                    completionParams.put("completion", "0");
                                    callCocosFunction("inviteFinished", completionParams);
                                }

                                @Override
                                public void onCancel() {
                            
                                    // Cancel and error both report fbLoginFailed, even though
                                    // login itself already succeeded.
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
     * This is the native bridge into the Cocos side, taking a key and a value string.
     */
    private native void receiveMessageFromJava(final String key, final String value); 
}

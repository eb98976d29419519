package com.torbero.hogmysterysociety;

import android.content.Context;
import android.content.SharedPreferences;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysafen.connector.FGLConnector;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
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
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient mGoogleApiClient;
	/* abstracted class to handle both success and failure cases when using in-line handlers */
	public abstract class SuccessFailureHandler {
		public abstract void success(Object hint);
		public abstract void failure(Object obj);
	}

	public void onAdRewardConfirmation(final String adZone) {
		logAction("adShown", adZone, null);
		incrementMediabrixCount(adZone);
		// adZone must match one of the zone names configured in the ad setup methods exactly. Any
		// other zone is still logged and counted, but grants no reward.
		if (adZone.equals("Android_Rescue_Energy")) {
			// The reward is delivered on the GL thread, where the Cocos2d-x engine runs, rather
			// than on the ad callback's thread.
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
			// The Android_Rescue_Bonus zone grants the same "time" reward type as
			// Android_Rescue_Time.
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

	String pendingHelperAd;
	String pendingLongAdName;
	//Google Login
	private SuccessFailureHandler pendingGooglePlayLoginHandler = null;
	//Mediabrix
	boolean needsToShowMediaBrix = false;
	//Facebook
	List<SuccessFailureHandler> currentLoginHandlers; // handlers waiting for the next Facebook login

	private boolean isFirstBool;

	String energyForVideoString;

	// ad types: 0 - new high score, 1 - level up, 2 - out of energy, 3 - out of time, 4 - mystery gift
	void tryShowBTMAd (Map<String, Object> params) {
		if (isFirstBool) {
		}
		// energyForVideoString is only used in the type "2" popup text.
		energyForVideoString = (String)params.get ("energy");	// shown in one of the labels of the popup
		// BTM ads set this flag, while every preload method below clears it.
		needsToShowMediaBrix = true;
		// type must be present. A null value throws on the equals calls below.
		String type = (String)params.get ("type");

		logAction("adAttempt", type, null);

		this.pendingHelperAd = type;
		// Each type records pendingLongAdName so the later reward confirmation can be matched to
		// its zone. An unknown type is logged but loads nothing and leaves pendingLongAdName
		// unchanged.
		if (type.equals( "0")) {
			this.pendingLongAdName = "Android_Reward_Zone_Score";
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
			FGLConnector.loadHelperAd("Out of time!", "Watch a short message and get ", "Extra Time!", "Get My Free Time!", true);
		}
	}

	//ads: Android_Rescue_Time, Android_Rescue_Hint, Android_Rescue_Bonus
	public void tryToShowTimeAd (Map<String, Object> params) {
		callCocosFunction("prepareForAdShow", new HashMap<String, String>());
		logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("helper")), null);
		// This shows whatever preloadTimeAd configured and loaded for the "helper" placement.
		FGLConnector.showHelperAd("Android_Rescue_Time", "helper");
		pendingLongAdName = "Android_Rescue_Time";
	}

	public void preloadTimeAd (Map<String, Object> params) {
		needsToShowMediaBrix = false;
		FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Time\"" +
				",\"icon\":\"http://www.studio.example/img/clock55.png\"" +
				",\"useMBbutton\":true } ");
		// This limits the "helper" placement to the mediabrix network for the load that follows.
		FGLConnector.filterHelperAds("helper", "mediabrix");
		FGLConnector.loadHelperAd("Out of time!", "Watch a short video and get ", "bonus time!", "Get My Free Time!", true);
	}

	public void tryToShowHintAd (Map<String, Object> params) {
		callCocosFunction("prepareForAdShow", new HashMap<String, String>());
		logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("helper")), null);
		FGLConnector.showHelperAd("Android_Rescue_Hint", "helper");
		pendingLongAdName = "Android_Rescue_Hint";
	}

	public void preloadHintAd (Map<String, Object> params) {
		needsToShowMediaBrix = false;
		FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Hint\"" +
				",\"icon\":\"http://www.studio.example/img/mag55.png\"" +
				",\"useMBbutton\":false } ");
		FGLConnector.filterHelperAds("helper", "mediabrix");
		FGLConnector.loadHelperAd("Need a Hint?", "Watch a short video and get ", "two Magnifying Glasses!", "Get My Free Hints!", true);
	}

	public void tryToShowBonusAd (Map<String, Object> params) {
		callCocosFunction("prepareForAdShow", new HashMap<String, String>());
		logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("helper")), null);
		pendingLongAdName = "Android_Rescue_Bonus";
		FGLConnector.showHelperAd("Android_Rescue_Bonus", "helper");
	}

	public void preloadBonusAd (Map<String, Object> params) {
		needsToShowMediaBrix = false;
		// pendingLongAdName is already set at preload time, before any show.
		pendingLongAdName = "Android_Rescue_Bonus";
		FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Bonus\"" +
				",\"icon\":\"http://www.studio.example/img/rmrelic55.png\" } ");
		FGLConnector.filterHelperAds("helper", "mediabrix");
		FGLConnector.loadHelperAd("Need more time?", "Watch a short video and get ", "Extra time!", "Get My Extra Time!", true);
	}

	public void playMysteryAd (Map<String, Object> params) {
		callCocosFunction("prepareForAdShow", new HashMap<String, String>());
		logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getHelperAdNetworkName("default")), null);
		pendingLongAdName = "Android_Rescue_Mystery";
		FGLConnector.showHelperAd("Android_Rescue_Mystery", "default");
	}

	public void preloadMysteryAd (Map<String, Object> params) {
		needsToShowMediaBrix = false;
		pendingLongAdName = "Android_Rescue_Mystery";
		FGLConnector.setHelperAdsVars("mediabrix", "{ \"zone\": \"Android_Rescue_Mystery\" " +
				",\"icon\":\"http://www.studio.example/img/mbmysterygift.png\"" +
				",\"useMBbutton\":false} ");
		// The mystery ad uses the "default" placement, unlike the other rescue ads, so
		// playMysteryAd must show on "default" too.
		FGLConnector.filterHelperAds("default", "mediabrix");
		FGLConnector.loadHelperAd("Out of time!", "Watch a short message and get ", "Extra Time!", "Get My Free Time!", true);
	}

	public void beePrompt(Map<String, Object> params) {
		FGLConnector.reportAchievement("offer_wall");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Facebook app-event calls are made only from API 14 on, matching the login gating
		// below.
		if (android.os.Build.VERSION.SDK_INT >= 14) {  // for facebook
			AppEventsLogger.activateApp(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (android.os.Build.VERSION.SDK_INT >= 14) {  // for facebook
			AppEventsLogger.deactivateApp(this);
		}
	}

	private void checkGooglePlayAutoLogin() {
		SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
		String allowgoogle = settings.getString("ALLOWS_GOOGLE_LOGIN", "0");
		// Auto-login runs only when the stored value is "0" (the default when unset) or "2". Any
		// other value skips it.
		if (allowgoogle.equals("0") || allowgoogle.equals("2")) {
			activateGooglePlay(null);
		}
	}

	private void activateGooglePlay(SuccessFailureHandler handler) {
		// Once Google Play is cancelled in this session, failure is reported at once and no
		// connection is attempted. A null handler is allowed, as used by auto-login.
		if (this.cancelledGooglePlayThisSession) {
			if (handler != null) {
				handler.failure(null);
			}
		} else {
			// The handler is stored before connecting so the connection callbacks can find it.
			// This replaces any handler still pending.
			this.pendingGooglePlayLoginHandler = handler;
			// With no client, the handler stays pending and no connection is made.
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		}
	}

	boolean cancelledGooglePlayThisSession;

	public void shareStaffingWallpost(Map<String, Object> params) {
		// Only the first four characters after "staff_" survive in the ref built by shareWallpost,
		// because it truncates bapiType to 10 characters.
		params.put("bapiType", "staff_" + getUserName() + "_" + params.get("locationId"));
		shareWallpost(params);
	}

	public void installWallpost(Map<String, Object> params)
	{
		final String link = (String) params.get("link");
		final String image = (String) params.get("image");
		final String name = (String) params.get("name");
		final String caption = (String) params.get("caption");
		final String description = (String) params.get("description");
		final String redirectUri = (String) params.get("redirect_uri");
		final String action = (String) params.get("action");
		// A single-entry actions array is passed as a JSON string, not as a nested JSON object.
		final String actionsString = "[{\"name\":\"" + action + "\",\"link\":\"" + link + "\"}]";

		doFBLoginWithPublishOnSuccess(new SuccessFailureHandler() {
			@Override
			public void success(Object obj) {
				// The Graph request is built and started on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final GraphRequest postRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", null,
								HttpMethod.POST, new GraphRequest.Callback() {
									@Override
									public void onCompleted(GraphResponse response) {
										// "wallpostFinished" always reports completion "0",
										// whatever the GraphResponse holds. A failed login or bapi
										// lookup never reaches this callback.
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

	public void shareWallpost(Map<String, Object> params)
	{
		final String image = (String) params.get("image");
		final String name = (String) params.get("name");
		final String caption = (String) params.get("caption");
		final String description = (String) params.get("description");
		final String redirectUri = (String) params.get("redirect_uri");
		final String bapiType = (String) params.get("bapiType");
		final String action = (String) params.get("action");
		final String linkPrefix = (String) params.get("link");
		// The final link is link + "?bapiId=" + the id returned by getBapiIdOnSuccess.
		final String linkPrefix2 = linkPrefix + "?bapiId=";
		// The ref keeps at most the first 10 characters of bapiType. For example, "staff_ab_12345"
		// becomes "sand_staff_ab_1". A null bapiType throws here, before any request.
		final String ref = "sand_" + (bapiType.length() > 10 ? bapiType.substring(0, 10) : bapiType);
		getBapiIdOnSuccess(new SuccessFailureHandler() {
			@Override
			public void success(Object obj) {
				runOnUiThread(new Runnable() {
					public void run() {
						// obj is the bapi id string delivered by getBapiIdOnSuccess.
						final String bapiId = (String) obj;
						final String link = linkPrefix2 + bapiId;
						final String actionsString = "[{\"name\":\"" + action + "\",\"link\":\"" + link + "\"}]";

						// The bapi id is fetched before the Facebook login, so the posted link
						// already carries the id.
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

	public void doFBLoginOnSuccess(SuccessFailureHandler handler, List<String> permissions) {
		// Below API 14, Facebook is not used at all, and the handler fails immediately on the
		// caller's thread.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			handler.failure(null);
		} else {
			boolean hasAlreadyPermission = true;
			for (String permission : permissions) {
				// A missing or expired token, or any one missing permission, forces a login. All
				// requested permissions must already be granted to skip it.
				if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
					hasAlreadyPermission = (AccessToken.getCurrentAccessToken().getPermissions().contains(permission) && hasAlreadyPermission);
				} else {
					hasAlreadyPermission = false;
				}
			}
			if (hasAlreadyPermission) {
				// The Facebook id and token are pushed to the web side before success is reported.
				setFBIdOnWeb(AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
				handler.success(null);
			} else {
				// The handler waits in currentLoginHandlers until the next Facebook login result.
				currentLoginHandlers.add(handler);
				LoginManager.getInstance().logInWithReadPermissions(this, permissions);
			}
		}
	}

	public void doFBLoginWithPublishOnSuccess(SuccessFailureHandler handler)
	{
		if (android.os.Build.VERSION.SDK_INT < 14) {
			handler.failure(null);
		} else {
			// The cached token is reused only if it is unexpired and already holds
			// publish_actions.
			if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") && !AccessToken.getCurrentAccessToken().isExpired()) {
				setFBIdOnWeb(AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
				handler.success(null);
			} else {
				currentLoginHandlers.add(handler);
				LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
			}
		}
	}

	public void getFBFriendsOnSuccess(final SuccessFailureHandler handler, final List<String> friendIds) {
		// An empty list fails synchronously, without any network call.
		if (friendIds.size() == 0) {
			handler.failure(null);
			return;
		}
		// The handler is called on this background thread, not on the UI or GL thread. Callers
		// must switch threads themselves.
		Thread t = new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://api.studio.example/bapi/get_fb_friends");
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
							new ObjectMapper().writeValueAsString(httpParams)));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity responseEntity = response.getEntity();
					ObjectMapper mapper = new ObjectMapper();
					String responseString = EntityUtils.toString(responseEntity, "UTF-8");
					// An empty body counts as failure. A non-empty body is passed to success as
					// the raw, unparsed string.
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
}

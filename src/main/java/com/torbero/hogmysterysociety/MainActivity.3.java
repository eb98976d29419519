package com.torbero.hogmysterysociety;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sysafen.connector.FGLConnector;
import com.sysafen.connector.FGLEventListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainActivity extends Cocos2dxActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public static MainActivity mainActivity;
	private static boolean triedToStartGoogle = false;
	CallbackManager callbackManager;

	private static Context mContext;
	private int waitingVideoType;
	private String videoCallback;

	boolean needsToShowMediaBrix = false;
	boolean loadingNeutralVideo;
	String pendingLongAdName;
	String pendingHelperAd;
	private String pendingSuccessAdType = "";
	private String pendingHelperAdType = "";
	private String pendingNeutralAdType = "";

	private GoogleApiClient mGoogleApiClient;


	private boolean mResolvingError;

	List<SuccessFailureHandler> currentLoginHandlers;

	public abstract class SuccessFailureHandler {
		public abstract void success(Object arg);

		public abstract void failure(Object arg);
	}

	protected void onCreate(Bundle savedInstanceState) {
		mainActivity = this;

		// setup() and its Cocos2d-x initialisation run before super.onCreate; keep this order when
		// moving steps around.
		this.getWindow().setSoftInputMode(3);

		AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
		// Below API 14, Facebook is never initialised and callbackManager stays null.
		if (Build.VERSION.SDK_INT>=14) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			callbackManager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(
					callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							// The Facebook id and token go to setFBIdOnWeb before any handler
							// runs.
							setFBIdOnWeb(AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken());
							// Each waiting handler gets exactly one outcome, and the list is then
							// emptied so the next login starts fresh.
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

		// Any exception from intent handling is swallowed so startup continues.
		try {
			handleIntent(getIntent());
		}
		catch (Exception e) {
		/* no-op */
		}

		FGLConnector.initialize(this);
		FGLConnector.setListener(new FGLEventListener() {
			public void onMultiplayerGameStarted(int gameType) {}
			public void onMultiplayerGameEnded() {}
			public void onInterstitialAdsAvailable() {}
			public void onInterstitialAdDismissed() {}
			public void onInterstitialAdFailed() {}

			public void onNeutralRewardedAdReady(String category) {
				// The type is kept so onNeutralRewardGranted acts on the network that was ready,
				// not on whatever is current at grant time.
				pendingNeutralAdType = FGLConnector.getNeutralAdNetworkType("default");

				// A survey network is left to run alone, with no prepare call and no reward from
				// here.
				if(pendingNeutralAdType.equals("survey"))
					return;     //survey

				if(pendingNeutralAdType.equals("video")) {
					loadingNeutralVideo = false;

					// The Cocos side is told before the ad covers the game.
					callCocosFunction("prepareForAdShow", new HashMap<>());

					FGLConnector.showNeutralAd(videoCallback, "default");
					logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getNeutralAdNetworkName("default")), null);
				}
			}

			public void onNeutralRewardedAdUnavailable(String category) {
				if(loadingNeutralVideo) {

					showNoVideoAvailable();
				}
				loadingNeutralVideo = false;
			}
			public void onNeutralRewardedAdDismissed(String category) {}

			public void onNeutralRewardedAdFailed(String category) {
				if (FGLConnector.getNeutralAdNetworkType("default").equals("survey")) {
					return; // survey
				}
				if (FGLConnector.getNeutralAdNetworkType("default").equals("video")) {
					showNoVideoAvailable();
				}
			}

			public void onNeutralRewardGranted(String category) {
				if(pendingNeutralAdType.equals("survey"))
					return;     //survey

				if(pendingNeutralAdType.equals("video"))
					incentivizedAdCompleted(videoCallback);
			}

			// If the network draws its own UI, it is shown now. Otherwise waitingVideoType 1 marks
			// a success video, and the game shows its fallback.
			public void onSuccessRewardedAdReady(String category) {
				pendingSuccessAdType = FGLConnector.getSuccessAdNetworkType("default");

				if(pendingSuccessAdType.equals("survey"))
					return; // survey
				if (pendingSuccessAdType.equals("video")) {
					if(FGLConnector.doesSuccessAdProvideGUI("default")) {
						callCocosFunction("prepareForAdShow", new HashMap<>());

						logAction("adAttempt", "fakeBTM_" + notNull(FGLConnector.getSuccessAdNetworkName("default")), null);
						FGLConnector.showSuccessAd(pendingHelperAd, "default");

						needsToShowMediaBrix = false;
					} else {
						waitingVideoType = 1;

						doFallbackBTM(pendingLongAdName, true);
					}
				}
			}

			public void onSuccessRewardedAdUnavailable(String category) {
				// Both names are cleared, so a later failure callback finds an empty
				// pendingHelperAd and shows no failure dialog.
				pendingHelperAd = "";
				pendingLongAdName = "";
			}
			public void onSuccessRewardedAdDismissed(String category) {}
			public void onSuccessRewardedAdFailed(String category) {
				// An empty pendingHelperAd means no show is waiting. Clearing it makes a repeated
				// failure silent.
				if (!pendingHelperAd.equals("")) {
					showVideoFailed();
					pendingHelperAd = "";
				}
			}

			public void onSuccessRewardGranted(String category) {
				if (pendingSuccessAdType.equals("survey")) {
					return; // survey
				}
				if(pendingSuccessAdType.equals("video")) {
					onAdRewardConfirmation(pendingLongAdName);
				}
			}

			// needsToShowMediaBrix separates a requested show from a preload. Only a requested
			// show plays the video here.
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
							// 0 marks a helper video, where the success path uses 1.
							waitingVideoType = 0;

							doFallbackBTM(pendingLongAdName, true);
						}
					}
				} else {
					// On a preload, the game is told the ad is ready. Android_Rescue_Mystery gets
					// its own signal, and every other name is reported as a time reward.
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

			public void onHelperRewardedAdUnavailable(String category) {
				if (!pendingLongAdName.equals("Android_Rescue_Mystery")) {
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

			public void onHelperRewardGranted(String category) {
				onAdRewardConfirmation(pendingLongAdName);
			}

			public void onShowMoreGamesDismissed() {}
			public void onVirtualCurrencyGranted(int currencyAmount) {
				grantBeeCoins(currencyAmount);
			}
		});

		mContext = this;

		try {
			SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
			// A non-numeric EXPERIENCE throws, and the catch then skips Google setup.
			String exp = settings.getString("EXPERIENCE", "0");

			int experience = Integer.parseInt(exp);

			// The flag is static, so the client is built at most once per process, even when the
			// activity is recreated.
			if(!triedToStartGoogle && experience > 5000) {
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(Games.API).addScope(Games.SCOPE_GAMES)
						.build();
				// The saved "resolving_error" flag restores the in-progress state after
				// recreation.
				mResolvingError = savedInstanceState != null
						&& savedInstanceState
						.getBoolean("resolving_error", false);
				triedToStartGoogle = true;
			}
		}
		catch (Exception e) {
			/* keep going */
		}

		setup();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Energy falls back only when isOnlyBTMAvailable is true. Any other name sends nothing.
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

	private void cocosSetup() {
		sContext = this;
		mHandler = new Cocos2dxHandler(this);

		this.init();

		Cocos2dxHelper.init(this, this);
	}

	private void setup() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initIAP();
		cocosSetup();
	}

	public void showPopup(Map<String, Object> params) {
		final String message = (String) params.get("message");

		// Dialogs are built on the UI thread, because this can be called from the game thread.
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
	 * A missing key yields null. NO only closes the dialog.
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
								// OK hands the named action back to the GL thread, where Cocos
								// functions run.
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										callCocosFunction(action, null);
									}
								});
							}
						})
						.show();
			}
		});
	}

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

		// 1000*60*60*24 = 86,400,000 ms, which fits in an int. A slot holding a time before dayAgo
		// is more than 24 hours old.
		Long dayAgo = System.currentTimeMillis() - (long) (1000 * 60 * 60 * 24);

		// True if any of the ten slots is older than a day, so the result is false only when all
		// ten views fall within the last 24 hours. Missing keys read as "0", so a fresh install
		// returns true. A non-numeric stored value throws NumberFormatException.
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
	 * Keeps the ten most recent view times, newest in slot 1. Slots 1 to 9 move down to 2 to 10,
	 * the old slot 10 drops out, and slot 1 gets the current time.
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

		// All values are read before any write, so the write order below cannot lose a value. The
		// one map is reused, and each put replaces the key and value before the next saveValue.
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

	public void doNoMoreAds() {
		Map<String, Object> m = new HashMap<>();
		m.put("key","NO_MORE_ADS");
		m.put("value","1");
		saveValue(m);
	}

	public boolean hasAds() {
		SharedPreferences settings = getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);

		String oldParam1 = settings.getString("NO_MORE_ADS", "0");

		// Only a missing value or "0" counts as having ads.
		return oldParam1.equals("0");
	}

	public void packPurchased(String productId) {
		String realId = "";

		// Ids not listed leave realId empty, and "packPurchased" is still sent with an empty
		// packType.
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
}

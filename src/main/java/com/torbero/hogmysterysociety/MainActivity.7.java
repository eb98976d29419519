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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import com.facebook.CallbackManager;
import com.sysafen.connector.FGLConnector;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torbero.hogmysterysociety.util.IabException;
import com.torbero.hogmysterysociety.util.IabHelper;
import com.torbero.hogmysterysociety.util.IabResult;
import com.torbero.hogmysterysociety.util.Inventory;
import com.torbero.hogmysterysociety.util.Purchase;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/*
 * Game activity. Handles rewarded and interstitial video ads, local
 * notification scheduling, in-app purchase setup, Google Play sign-in
 * and app store links.
 */
public class MainActivity extends Cocos2dxActivity implements
  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  public static MainActivity mainActivity = null;

  /**
   * Returns, as a decimal string, how many of the ten stored view timestamps are more than 24
   * hours old. A missing key reads as "0", so an unused slot always counts. For example, three
   * views in the last day give "7". A stored value that is not a number throws
   * NumberFormatException.
   */
  private String getNumVideoViews(Map<String, Object> params) {
    SharedPreferences settings = getSharedPreferences("DEFAULT", 0);
    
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
    
    // 86400000 ms is 24 × 60 × 60 × 1000, one day.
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

  private void updateNumVideoViews(Map<String, Object> params) {
    Map<String, String> params2 = new HashMap<String, String>();
    // The game receives the count as a string under "num".
    params2.put("num", getNumVideoViews(params));
    callCocosFunction("setNumVideoViews", params2);
  }


  private void tryPlayVideo(Map<String,Object> params) {
    final boolean canShowAdd = canShowAnotherIncent();
    if (canShowAdd) {
      // The video is only requested here. loadingNeutralVideo marks that a load is in progress.
      FGLConnector.filterNeutralAds("default", "video");
      FGLConnector.loadNeutralAd("Gain Rewards?", "Watch a video and earn coins energy or even gems!", true);
      loadingNeutralVideo = true;
    }
    else {
      // AlertDialog must be built on the UI thread, so the dialog is posted there.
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

  private void actuallyShowAd() {
    FGLConnector.showInterstitialAd();
    logAction("adAttempt", "interstitial", null);
  }

  /**
   * Bumps the total watch count and, for a non-null target, a separate count stored under the key
   * with the target appended. Both are stored as strings. Any exception is swallowed, so the total
   * can be written while the per-target count is not.
   */
  private void incrementMediabrixCount(String target) {
    try {
      SharedPreferences settings = getSharedPreferences("DEFAULT", 0);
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
   * True once incrementMediabrixCount has succeeded at least once. A non-numeric stored value
   * throws here because nothing catches it.
   */
  private boolean watchesMediabrixAds() {
    SharedPreferences settings = getSharedPreferences("DEFAULT", 0);
    Integer target_count_old = Integer.parseInt(settings.getString("MEDIABRIX_WATCH_KEY", "0"));
    return (target_count_old > 0);
  }
  /**
   * Shows an interstitial on every adCountMod-th call and never while isFirstBool is set. The
   * counter resets only when an ad is shown. With adCountMod 3, ads show on calls 3, 6, 9. Calls
   * made while isFirstBool is set keep adding to the count, so the first call after it clears can
   * show an ad at once.
   */
  private void showAd(Map<String, Object> params) {
    if (hasAds()) {
      adCount++;
      if (!isFirstBool && adCount >= adCountMod) {
        adCount = 0;
        actuallyShowAd();
      }
    }
  }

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
                                             // The engine is ended before the process is killed.
                                             Cocos2dxHelper.end();
                                             System.exit(0);
                                           }
                                         })
                      .show();
                    }
                  });
  }

  /**
   * Relies on mainActivity being non-null. Notifications 1 and 2 are cancelled, then their alarms
   * are rescheduled. Because the request codes stay 1 and 2 and FLAG_UPDATE_CURRENT is used, each
   * call replaces the earlier alarms instead of adding more.
   */
  public void refreshLocalNotifs(Map<String, Object> params) {
    NotificationManager nMgr = (NotificationManager) MainActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    nMgr.cancel(2);
    nMgr.cancel(1);
    
    AlarmManager am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
    
    Calendar cal = Calendar.getInstance();
    TimeZone timeZone = cal.getTimeZone();
    cal.setTimeZone(timeZone);
    // Moves to noon tomorrow. Seconds and milliseconds keep their current values, so a call at
    // 18:30:15 fires at 12:00:15 the next day.
    cal.add(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    
    Intent i = new Intent(mainActivity, LocalNotifBroadcastReceiver.class);
    i.putExtra("alarm_message", "Won't you come back and solve more mysteries?");
    i.putExtra("alarm_title", "The Mystery Society needs you!");
    i.putExtra("id", 1);
    PendingIntent pi = PendingIntent.getBroadcast(mainActivity,1,i,PendingIntent.FLAG_UPDATE_CURRENT);
    
    Calendar cal2 = Calendar.getInstance();
    TimeZone timeZone2 = cal.getTimeZone();
    cal2.setTimeZone(timeZone2);
    // Same as above but two days ahead, so the two reminders fire a day apart.
    cal2.add(Calendar.DAY_OF_MONTH, 2);
    cal2.set(Calendar.HOUR_OF_DAY, 12);
    cal2.set(Calendar.MINUTE, 0);
    
    Intent j = new Intent(mainActivity, LocalNotifBroadcastReceiver.class);
    j.putExtra("alarm_message", "There are objects to find and mysteries to solve!");
    j.putExtra("alarm_title", "Mystery Society");
    j.putExtra("id", 2);
    PendingIntent pj = PendingIntent.getBroadcast(mainActivity,2,j,PendingIntent.FLAG_UPDATE_CURRENT);
    
    am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pi);
    am.set(AlarmManager.RTC_WAKEUP,cal2.getTimeInMillis(), pj);
  }



  // google play stuff --
  private GoogleApiClient mGoogleApiClient;
  private boolean mResolvingError;
  private SuccessFailureHandler pendingGooglePlayLoginHandler = null;

  /**
   * False when the client was never created.
   */
  private boolean isSignedIn() {
    return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    // Skipped while a resolution dialog is open, so coming back from it does not start a second
    // connect.
    if (!mResolvingError) {
      checkGooglePlayAutoLogin();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    // Yay! You're logged into google play.
    if (pendingGooglePlayLoginHandler != null) {
      pendingGooglePlayLoginHandler.success(null);
    }
    // The handler is run at most once per connection attempt.
    pendingGooglePlayLoginHandler = null;
    
    SharedPreferences settings = getSharedPreferences("DEFAULT", 0);
    SharedPreferences.Editor prefsEditor = settings.edit();
    // "2" records a successful sign-in; onConnectionFailed stores "1".
    prefsEditor.putString("ALLOWS_GOOGLE_LOGIN", "2").commit();
  }

  @Override
  public void onConnectionSuspended(int i) {
    // reconnect.
    mGoogleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    if (pendingGooglePlayLoginHandler != null) {
      pendingGooglePlayLoginHandler.failure(null);
    }
    
    // While a resolution is already running, nothing more is done, and "1" is not written.
    if (mResolvingError) {
      return;
    }
    else if (result.hasResolution()) {
      try {
        mResolvingError = true;
        // 9015 must match the request code checked in onActivityResult.
        result.startResolutionForResult(this, 9015);
      } catch (IntentSender.SendIntentException e) {
        // There was an error with the resolution intent. Try again.
        mGoogleApiClient.connect();
      }
    }
    else {
      // With no resolution available, the flag stays set. Only a 9015 result clears it, so onStart
      // stops retrying auto sign-in for this activity instance.
      mResolvingError = true;
    }
    
    SharedPreferences settings = getSharedPreferences("DEFAULT", 0);
    SharedPreferences.Editor prefsEditor = settings.edit();
    prefsEditor.putString("ALLOWS_GOOGLE_LOGIN", "1").commit();
  }

  
  
  private  boolean isFirstBool;
  int adCount;
  int adCountMod;

  
  private String videoCallback;
  private 	IabHelper iabHelper;
  private Inventory mInventory;
  boolean loadingNeutralVideo;
  CallbackManager callbackManager;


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

  @Override
  public void onDestroy() {
    // Setting iabHelper to null also makes the setup callback's null check skip the inventory
    // query after destroy.
    if (iabHelper != null) {
      iabHelper.dispose();
    }
    iabHelper = null;
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only this request code clears mResolvingError. Reconnection happens only if the user
    // resolved the error.
    if (requestCode == 9015) {
      mResolvingError = false;
      if (resultCode == RESULT_OK) {
        // Make sure the app is not already connected or attempting to connect
        if (!mGoogleApiClient.isConnecting() &&
            !mGoogleApiClient.isConnected()) {
          mGoogleApiClient.connect();
        }
      }
    }
    else {
      // The billing helper gets the first chance at the result. super is called only when a helper
      // exists and did not handle it.
      if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
        super.onActivityResult(requestCode, resultCode, data);
      }
      if (Build.VERSION.SDK_INT >= 14) {
        // Every non-9015 result also reaches callbackManager on API 14 and up, so it must be
        // non-null there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  public void cancelSaleReminders(Map<String, Object> params) {
  }
  /**
   * "days" must be a numeric string. 5 and 10 days get ids 3 and 4, and every other value shares
   * id 5, replacing any earlier reminder with that id. These ids never clash with 1 and 2 from
   * refreshLocalNotifs.
   */
  public void scheduleSaleReminder(Map<String, Object> params) {
    String title = (String) params.get("title");
    String text = (String) params.get("text");
    int days = Integer.parseInt((String) params.get("days"));
    
    int id;
    if (days == 5) {
      id = 3;
    } else if (days == 10) {
      id = 4;
    } else {
      id = 5;
    }
    
    Integer hour = 12;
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


  private String getMiddle() {
    return "iG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsogMMYmMmVMyCd+!RIDRutpYDlL8yx4xX/EqlmJPtVQwgKFcmRNApU0*Fho4Ty+pEZqXgxUw!qHPqvyk5vX0Q8TLpI2elG2b8E+DNQ0L*hoBcDuTtdA00sUyBktK!SyQ5OW9MWDCjOo!9vp3lybbvXGdNPmn7msw6EjSN4VDFdmsL6tPlR!TpI9cueMJV*/e+MfCehnre+Jyt1EbQD8jCI9Q4KOowo3JXYLFa8rd!C8gqw9hNWiUkGuzskLbn/lK*cB504K1fqIEfjKfmvELt+8Z/Cra0/!";
  }

  private void initIAP() {
    
    // The prefix, this middle part and the suffix are joined in this order before cleaning.
    String middle =  getMiddle();
    String internetWorks = "!M*I*IBIjANBgkqhk" + middle + "4r4j*NQv5n2NhW5os4EiO7qxbAxzSYmyfX!Azdtl8RS7zMgHr6Tm94ToWNLpbaRN53vwIDAQAB";
    // Every '!' and '*' is removed before the string is passed to IabHelper. replaceAll takes a
    // regex, so '*' has to be escaped.
    internetWorks = internetWorks.replaceAll("!", "");
    internetWorks = internetWorks.replaceAll("\\*", "");
    
    // setup in app billing
    iabHelper = new IabHelper(this, internetWorks);
    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()  {
      public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess())  {
          try {
            // These ids must match the products set up in the store. Only listed SKUs are queried
            // and consumed.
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

            
            if (iabHelper != null) {
              // Queries with details (true). An IabException skips the consume loop.
              mInventory = iabHelper.queryInventory(true, additionalSkuList);
              
              // consume any owned purchases
              for (String sku : additionalSkuList) {
                Purchase purchase = mInventory.getPurchase(sku);
                if (purchase != null) {
                  // Consuming each owned listed purchase lets it be bought again. The null
                  // listener means results are ignored.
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

  public void reviewRedirect(Map<String, Object> params) {
    Uri uri = Uri.parse("market://details?id=" + getPackageName());
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(uri);
    
    startActivity(intent);
  }
  /**
   * A missing "appId" throws NullPointerException. An unknown id does nothing.
   */
  public void linkToXPromoApp(Map<String, Object> params) {
    String appId = (String) params.get("appId");
    
    if (appId.equals("roll-hog1")) {
      // The referrer tags installs from this cross-promotion.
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
}

/*
 * Warns that storage is low by posting a notification and showing a toast when the activity is
 * created, then asks the activity to finish. Each lifecycle override hands the event to
 * FGLReceiver, RewardNetworkManager or both, then calls InjectionUtils.END_INJECTION() and passes
 * the event to the Activity superclass. Both sendBroadcast overloads share one routing rule:
 * INVOKE intents go in-process to FGLReceiver.emulateReceive, the three HOSTAPP actions are
 * dropped, and any other intent is broadcast through the platform.
 */
package com.lorvoro.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.android.internal.R;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

/**
 * Tells the user that storage is low with a notification and a toast, then finishes.
 */
public class CheckLowStorageActivity extends Activity
{
	private static final String TAG = "CheckLowStorageActivity";
	/**
	 * Passed as the duration argument of Toast.makeText in showToast.
	 */
	private static final int LIFE_TIME = 800;  // lifetime of the toast msg

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// post a notification and toast to inform the user about it
		sendNotification();
		showToast();
		// finish() only schedules the activity's end, so the two SDK calls below still run in this
		// same onCreate.
		finish();
		// Initialize the reward network.
		FGLReceiver.onCreate(this);
		// The returned instance is not kept; every later callback fetches it again through
		// getInstance(this).
		RewardNetworkManager.getInstance(this);
	}
	
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast (Intent paramIntent, String paramString){
    	
        // Actions are routed before anything reaches the platform. INVOKE goes to
        // FGLReceiver.emulateReceive in-process instead of being broadcast. An intent without an
        // action matches none of them and goes out as a real broadcast.
        if ("com.sysafen.INVOKE".equals(paramIntent.getAction()))
        {
              FGLReceiver.emulateReceive(this,paramIntent);
        }
        else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(paramIntent.getAction()) ||
                "com.sysafen.HOSTAPP_PAUSE".equals(paramIntent.getAction()) ||
                "com.sysafen.HOSTAPP_RESUME".equals(paramIntent.getAction()))
        {
              // The HOSTAPP actions end here, so neither FGLReceiver nor the platform sees them.
              return ;
        } 
        else
        {    	
        	
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(paramIntent, paramString);
        }
    }

	/**
	 * Fixed id, so a second low-storage notice replaces the one already shown instead of stacking
	 * next to it.
	 */
	private static final int LOW_MEMORY_NOTIFICATION_ID = 1;
	/**
	 * The title string serves both as the ticker text and as the expanded title, and the
	 * description string becomes the body.
	 */
	private void sendNotification ()
	{
		CharSequence description = getText(R.string.notify_no_storage_text);
		CharSequence title = getText(R.string.notify_no_storage);
		NotificationManager mNotificationMgr;
		mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification mNotification = new Notification();
		mNotification.icon = 17302880;
		mNotification.tickerText = title;
		// The |= adds to the flags the Notification already has: auto-cancel removes the notice
		// once it is tapped, and show-lights asks for the notification light.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL
							 | Notification.FLAG_SHOW_LIGHTS;

		Intent intent = new Intent();
		// The wrapped intent is empty, with no action or component, so tapping the notice sends a
		// broadcast that carries no target; request code 0 and flags 0 are used.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

		mNotification.setLatestEventInfo(this, title, description, contentIntent);

		mNotificationMgr.notify(LOW_MEMORY_NOTIFICATION_ID, mNotification);
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast (Intent paramIntent){
    	
        if ("com.sysafen.INVOKE".equals(paramIntent.getAction()))
        {
              FGLReceiver.emulateReceive(this,paramIntent);
        }
        else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(paramIntent.getAction()) ||
                "com.sysafen.HOSTAPP_PAUSE".equals(paramIntent.getAction()) ||
                "com.sysafen.HOSTAPP_RESUME".equals(paramIntent.getAction()))
        {
              return ;
        } 
        else
        {    	
        	
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(paramIntent);
        }
    }

	private void showToast ()
	{
		CharSequence text = getText(R.string.notify_no_storage_text);
		Toast toast = Toast.makeText(this, text, LIFE_TIME);
		toast.show();
	}
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		// FGLReceiver is told first on resume, while onPause below tells RewardNetworkManager
		// first, so the two handlers unwind in reverse order.
		FGLReceiver.onResume(this);
		RewardNetworkManager.getInstance(this).onResume(this);
		InjectionUtils.END_INJECTION();
		super.onResume();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause() {
		RewardNetworkManager.getInstance(this).onPause(this);
		FGLReceiver.onPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		FGLReceiver.onStart(this);
		InjectionUtils.END_INJECTION();
		super.onStart();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		FGLReceiver.onStop(this);
		InjectionUtils.END_INJECTION();
		super.onStop();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onConfigurationChanged(Configuration newConfig) {
		RewardNetworkManager.getInstance(this).onConfigurationChanged(this, newConfig);
		InjectionUtils.END_INJECTION();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		// A true result from either handler means the back press was used up; the later handler
		// and super.onBackPressed are then skipped, so the activity stays open.
		if (FGLReceiver.onBackPressed(this)) return;
		if (RewardNetworkManager.getInstance(this).onBackPressed(this)) return;
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code, result code and data reach RewardNetworkManager unchanged before the
		// superclass sees them.
		RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}
}

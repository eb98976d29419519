/*
 * ActivityGroup base that hosts embedded activities in a SplitViewHost and relays the same SDK
 * hooks as the other base activities. When the subclass sets its content view, onContentChanged
 * finds the SplitViewHost and passes it the group's LocalActivityManager. mSplitViewHost is
 * therefore null until a content view exists. onResume here is a plain override without the
 * @Inject annotation or an END_INJECTION call, but it still runs both SDK hooks before super.
 * Broadcast routing and the remaining lifecycle relays use the same order as the other bases.
 */
package com.bn;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

/**
 * Base class for implementing a split view.
 */
public class SplitViewBaseActivity extends ActivityGroup {

	/**
	 * Assigned in onContentChanged, so it stays null before setContentView and is looked up again
	 * each time the content changes.
	 */
	protected SplitViewHost mSplitViewHost;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		FGLReceiver.onCreate(this);
		RewardNetworkManager.getInstance(this);
        
	}

	@Override
	public void onContentChanged() {
    	super.onContentChanged();
    	// The view is found by a numeric id. The cast throws ClassCastException if the view is not
    	// a SplitViewHost, and setup throws NullPointerException if no view with that id exists.
    	mSplitViewHost = (SplitViewHost) findViewById(16908856);
    	// The host receives this group's LocalActivityManager rather than creating its own.
    	mSplitViewHost.setup(getLocalActivityManager());
    }	
		
	@Override
	public void onResume() {
		// SplitViewBaseActivity.this is the same object as this here, because the method is not
		// inside an inner class.
		FGLReceiver.onResume(SplitViewBaseActivity.this);

		RewardNetworkManager mgr = RewardNetworkManager.getInstance(SplitViewBaseActivity.this);
		mgr.onResume(this);
		super.onResume();
	}
	
    protected SplitViewHost getSplitViewHost() {
    	return mSplitViewHost;
    }

    // FGL invoke intents go straight to the SDK, host-app lifecycle intents are dropped, anything else is broadcast normally
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent, String receiverPermission){
		// Calling equals on the constant keeps a null action from throwing; such an intent is
		// broadcast normally.
		if("com.sysafen.INVOKE".equals(intent.getAction())) {
			FGLReceiver.emulateReceive(this, intent);
		} else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()) ||
				"com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()) || 
				"com.sysafen.HOSTAPP_RESUME".equals(intent.getAction())){
		} else {
			InjectionUtils.END_INJECTION();
			// receiverPermission is passed on only for intents that reach the system broadcast.
			super.sendBroadcast(intent, receiverPermission);
		}
    }
	
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent){
		// The routing matches the two-argument overload, without a permission.
		if("com.sysafen.INVOKE".equals(intent.getAction())) {
			FGLReceiver.emulateReceive(this, intent);
		} else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()) ||
				"com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()) || 
				"com.sysafen.HOSTAPP_RESUME".equals(intent.getAction())){
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}
	
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause(){
		// Pause calls the reward manager before FGLReceiver, the reverse of the order in onResume.
		RewardNetworkManager.getInstance(this).onPause(this);
		FGLReceiver.onPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}
	
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart(){
		FGLReceiver.onStart(this);
		InjectionUtils.END_INJECTION();
		super.onStart();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop(){
		FGLReceiver.onStop(this);
		InjectionUtils.END_INJECTION();
		super.onStop();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onConfigurationChanged(Configuration newConfig) {
		RewardNetworkManager.getInstance(this).onConfigurationChanged(this, newConfig);
		InjectionUtils.END_INJECTION();
		super.onConfigurationChanged(newConfig);
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		// A true return from either SDK consumes the press, so the default back behavior runs only
		// when both return false.
		if(FGLReceiver.onBackPressed(this)) return;
		if(RewardNetworkManager.getInstance(this).onBackPressed(this)) return;

		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the reward manager before the superclass sees it, whatever the
		// request code.
		RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}
}

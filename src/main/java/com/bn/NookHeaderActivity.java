/*
 * Abstract base activity that shows a header screen with a title, a back button and a content
 * frame, and relays lifecycle, back-press, activity-result and broadcast events to FGLReceiver and
 * RewardNetworkManager. onCreate must run before setHeaderTitle or setInnerView, because it looks
 * up the views they use. Each relayed lifecycle method calls the SDK hooks first and then the
 * Activity superclass. onBackPressed stops early when either SDK handles the press. The two
 * sendBroadcast overloads choose a route from the intent's action, and only actions outside the
 * com.sysafen set reach the system broadcast.
 */
package com.bn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

public abstract class NookHeaderActivity extends Activity {
	
	/**
	 * These view fields are null until onCreate looks them up, so the setters below throw
	 * NullPointerException if they are called earlier.
	 */
	private TextView mTitle;
	private ViewGroup mContentFrame;
	private ImageView mBackButton;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The content view must be set before the findViewById calls, because they search it;
		// without this call all three lookups return null and setOnClickListener throws.
		setContentView(android.R.layout.header);
		
		mTitle = (TextView) findViewById(R.id.title_text);
		// The frame is found by a numeric id rather than an R constant, and the cast assumes that
		// view is a ViewGroup.
		mContentFrame = (ViewGroup) findViewById(16908896);
		mBackButton = (ImageView) findViewById(R.id.back_button);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The header back button calls finish() directly, so it skips onBackPressed and
				// the SDK back-press hooks there.
				finish();
			}
		});
		
		// The SDKs are set up after the views. The manager that getInstance returns is not kept,
		// and later methods call getInstance again each time.
		FGLReceiver.onCreate(this);
		RewardNetworkManager.getInstance(this);
        
	}

	protected void setHeaderTitle(int titleId) {
		mTitle.setText(titleId);
	}
	
	protected void setHeaderTitle(String title) {
		mTitle.setText(title);
	}
	
	protected void setInnerView(View view) {
		// addView appends, so each call adds another view to the frame without removing earlier
		// ones.
		mContentFrame.addView(view);
	}
	
	// FGL invoke intents go straight to the SDK, host-app lifecycle intents are dropped, anything else is broadcast normally
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent){
		// Calling equals on the constant means a null action does not throw; such an intent falls
		// through to the normal broadcast.
		if("com.sysafen.INVOKE".equals(intent.getAction())) {
			FGLReceiver.emulateReceive(this, intent);
		} else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()) ||
				"com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()) || 
				"com.sysafen.HOSTAPP_RESUME".equals(intent.getAction())){
		} else {
			InjectionUtils.END_INJECTION();
			// Only this branch reaches the system broadcast.
			super.sendBroadcast(intent);
		}
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent, String receiverPermission){
		// The routing matches the one-argument overload; receiverPermission is used only in the
		// final branch.
		if("com.sysafen.INVOKE".equals(intent.getAction())) {
			FGLReceiver.emulateReceive(this, intent);
		} else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()) ||
				"com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()) || 
				"com.sysafen.HOSTAPP_RESUME".equals(intent.getAction())){
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent, receiverPermission);
		}
    }

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume(){
		FGLReceiver.onResume(this);
		RewardNetworkManager.getInstance(this).onResume(this);
		InjectionUtils.END_INJECTION();
		super.onResume();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause(){
		// Pause runs the hooks in the reverse order of onResume: the reward manager first, then
		// FGLReceiver.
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
		// Each handler returns true when it has consumed the press. FGLReceiver is asked first,
		// and super.onBackPressed runs only when neither handler consumes it.
		if(FGLReceiver.onBackPressed(this)) return;
		if(RewardNetworkManager.getInstance(this).onBackPressed(this)) return;
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result reaches the reward manager before super, whatever its requestCode.
		RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
        }
}

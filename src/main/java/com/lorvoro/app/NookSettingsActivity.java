/*
 * Abstract settings screen with a header title, a back button, a progress bar and a body container
 * that holds at most one layout. onCreate looks up the views and then applies the subclass's
 * getTitleResourceId and getLayoutResourceId. The setters and getLayout rely on those lookups, so
 * they must not run before onCreate. The back button goes through onGoBack, which subclasses can
 * override. Lifecycle, back-press, result and broadcast events are relayed to FGLReceiver and
 * RewardNetworkManager before the superclass, in the same way as the other base activities.
 */
package com.lorvoro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

public abstract class NookSettingsActivity extends Activity {

	/**
	 * These view fields are null until onCreate runs, so calling the setters or getLayout earlier
	 * throws NullPointerException.
	 */
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private ViewGroup mBodyContainer;
	private ImageView mBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content view is set first because the findViewById calls below search it.
		setContentView(R.layout.settings_base_layout);
		
        mTitle = (TextView) findViewById(R.id.title_text);
        mBodyContainer = (ViewGroup) findViewById(R.id.settings_body);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mBackButton = (ImageView) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This goes through onGoBack rather than onBackPressed, so the header button skips
                // the SDK back-press hooks.
                onGoBack();
            }
        });
        
        // These calls run inside super.onCreate. If a subclass calls super.onCreate first, any
        // fields it sets later in its own onCreate are not yet set when its getTitleResourceId or
        // getLayoutResourceId runs.
        setSettingsTitle(getTitleResourceId());
        // With the default getLayoutResourceId of 0, the body is only cleared and stays empty.
        setLayout(getLayoutResourceId());
        
    	// The SDKs are set up after the views; the manager is not kept and is fetched again in
    	// each later hook.
    	FGLReceiver.onCreate(this);
        RewardNetworkManager.getInstance(this);
	}
	
    protected void setSettingsTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * An id of 0 is ignored, so the title keeps whatever text it had before, for example the text
     * from the base layout.
     */
    protected void setSettingsTitle(int titleId) {
        if (titleId != 0)
            mTitle.setText(titleId);
    }

    protected void setLayout(int layoutResId) {
    	// Clearing the container first keeps the body at one child at most; an id of 0 just
    	// empties it.
    	mBodyContainer.removeAllViews();
        if (layoutResId != 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The parent is passed so the container's layout params are used, and attachToRoot is
            // false so that the addView below attaches the view only once.
            View layout = inflater.inflate(layoutResId, mBodyContainer, false);
            mBodyContainer.addView(layout);
        }
    }
    
    protected void setLayout(View layout) {
    	mBodyContainer.removeAllViews();
        // A null layout leaves the body empty instead of throwing.
        if (layout != null) {
            mBodyContainer.addView(layout);
        }
    }
    
    protected View getLayout() {
    	View layout = null;
    	// Because both setLayout overloads keep at most one child, the first child is the current
    	// layout; null is returned when the body is empty.
    	if (mBodyContainer.getChildCount() > 0) {
    		layout = mBodyContainer.getChildAt(0);
    	}
    	return layout;
    }
    
    protected ProgressBar getProgressBar() {
    	return mProgressBar;
    }

    /**
     * Subclasses override this to change what the header back button does; by default it finishes
     * the activity.
     */
    protected void onGoBack() {
        finish();
    }

	protected abstract int getTitleResourceId();
	
	/**
	 * 0 means there is no body layout; setLayout then only clears the container.
	 */
	protected int getLayoutResourceId() {
		return 0;
	}

	// FGL invoke intents go straight to the SDK, host-app lifecycle intents are dropped, anything else is broadcast normally
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent, String receiverPermission){
		// Calling equals on the constant keeps a null action from throwing; such an intent falls
		// through to the system broadcast.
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
	public void sendBroadcast(Intent intent){
		// The routing matches the permission overload; only the final branch calls super.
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
	protected void onResume(){
		FGLReceiver.onResume(this);
		RewardNetworkManager.getInstance(this).onResume(this);
		InjectionUtils.END_INJECTION();
		super.onResume();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause(){
		// Pause calls the hooks in the reverse of onResume's order: the reward manager first, then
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
		// The press is consumed by the first SDK that returns true. super.onBackPressed, not
		// onGoBack, runs only when neither SDK consumes it.
		if(FGLReceiver.onBackPressed(this)) return;
		if(RewardNetworkManager.getInstance(this).onBackPressed(this)) return;
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result reaches the reward manager before super, whatever the request or result
		// code.
		RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}
}

/*
 * A base class for settings screens built on PreferenceActivity. onCreate inflates a header layout
 * into the top of the window decor's first child, wires the header's back button to onGoBack, and
 * sets the header title from the subclass's getTitleResourceId. The lifecycle callbacks,
 * configuration changes, back presses and activity results are passed to FGLReceiver and the
 * RewardNetworkManager singleton before the superclass runs. Both sendBroadcast overloads handle a
 * fixed set of actions in process. Every other intent goes out as a real broadcast. Each annotated
 * method calls InjectionUtils.END_INJECTION just before its superclass call.
 */
package com.lorvoro.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.R;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

public abstract class NookSettingsPreferenceActivity extends PreferenceActivity {

    private TextView mTitle;
    private ImageView mBackButton;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        View decor = getWindow ().getDecorView ();
        // The getChildAt call below casts the decor to ViewGroup, so any other decor type is
        // rejected here with a clear message.
        if (!(decor instanceof ViewGroup)) throw new IllegalArgumentException ("Decor is not a ViewGroup");

        // put the title header on top of the decor's first child
        ViewGroup decorLinear = (ViewGroup)((ViewGroup)decor).getChildAt (0);
        LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Passing decorLinear as the root with attachToRoot false gives the header layout params
        // of decorLinear's type without attaching it. The cast below therefore only works when
        // that child is a LinearLayout.
        View view = inflater.inflate (17367150, decorLinear, false);
        decorLinear.addView (view, 0);
        ((LinearLayout.LayoutParams)view.getLayoutParams ()).bottomMargin = -33;
        decorLinear.requestLayout ();

        // findViewById searches the whole window, so both ids must come from the inflated header.
        // A null back button would fail when the listener is set.
        mTitle = (TextView) findViewById (R.id.settings_title);
        mBackButton = (ImageView) findViewById (R.id.back_button);
        
        mBackButton.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v) {
                onGoBack ();
            }
        });
        // Calling this after the views are found matters, because setSettingsTitle writes into
        // mTitle.
        setSettingsTitle(getTitleResourceId());

        // for reward network
        FGLReceiver.onCreate(this);
        // The returned instance is discarded; the call only creates or fetches the manager when
        // the activity is created.
        RewardNetworkManager.getInstance(this);
    }

    /*
     ** reward network specific handling    
     */
    @Inject
    (	
    		method = InjectionMethod.INSERT_OR_APPEND,
    		insertion = InsertionLocation.START_OF_METHOD
    )	
    public void sendBroadcast(Intent intent, String receiverPermission)
    {	
    	// Calling equals on the constant means a null action raises no error and falls through to
    	// the final branch.
    	if("com.sysafen.INVOKE".equals(intent.getAction()))
    	{										
    		// emulate broadcast for the backend invoke receiver
    		FGLReceiver.emulateReceive(this, intent);
    	}										
    	else if("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()))
    	{											
    		// do nothing
    	}		
    	else if("com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()))
    	{											
    		// do nothing
    	}		
    	else if("com.sysafen.HOSTAPP_RESUME".equals(intent.getAction()))
    	{											
    		// do nothing
    	}		
    	else									
    	{										
    		// Only this branch sends a real broadcast. The INVOKE action is delivered through
    		// FGLReceiver.emulateReceive, and the three host-app actions are dropped.
    		InjectionUtils.END_INJECTION();
    		super.sendBroadcast(intent, receiverPermission);
    	}										
    }									
    										
    @Override								
    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    public void sendBroadcast (Intent intent) {
    	if("com.sysafen.INVOKE".equals(intent.getAction()))
    	{										
    		// emulate broadcast for the backend invoke receiver
    		FGLReceiver.emulateReceive(this, intent);
    	}										
    	else if("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()))
    	{											
    		// do nothing
    	}

    	else if("com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()))
    	{
    		// do nothing
    	}

    	else if("com.sysafen.HOSTAPP_RESUME".equals(intent.getAction()))
    	{
    		// do nothing
    	}

    	else									
    	{	
    		InjectionUtils.END_INJECTION();
    		super.sendBroadcast (intent);
    	}										

    }									

    /**
     * Subclasses return a string resource id. Returning 0 keeps the title text that the header
     * layout already has.
     */
    protected abstract int getTitleResourceId ();

    /**
     * Sets the settings title using the string resource to lookup the text
     * @see #setSettingsTitle(CharSequence)
     */
    protected void setSettingsTitle (int titleId) {
        // A zero id is skipped because 0 is never a valid resource id.
        if (titleId != 0) {
            mTitle.setText (titleId);
        }
    }
    /** Sets the settings title using text directly instead of looking up a resource */
    protected void setSettingsTitle (CharSequence title) {
        mTitle.setText (title);
    }


    /**
     * The header back button calls this. Subclasses can override it to go somewhere other than
     * finishing.
     */
    protected void onGoBack () {
        finish ();
    }

    // Reward Network hooks
    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    protected void onResume () {
        // The SDK hooks run before super.onResume. onPause calls them in the reverse order,
        // RewardNetworkManager first.
        FGLReceiver.onResume(this);
        RewardNetworkManager.getInstance(this).onResume(this);
        InjectionUtils.END_INJECTION();
        super.onResume ();
    }
    
    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    protected void onPause () {
        RewardNetworkManager.getInstance(this).onPause(this);
        FGLReceiver.onPause(this);
        InjectionUtils.END_INJECTION();
        super.onPause ();
    }
    
    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    protected void onStart () {
        FGLReceiver.onStart(this);
        InjectionUtils.END_INJECTION();
        super.onStart ();
    }

    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    protected void onStop () {
        FGLReceiver.onStop(this);
        InjectionUtils.END_INJECTION();
        super.onStop ();
    }

    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    public void onConfigurationChanged (Configuration newConfig) {
        RewardNetworkManager.getInstance(this).onConfigurationChanged(this, newConfig);
        InjectionUtils.END_INJECTION();
        super.onConfigurationChanged (newConfig);
    }
    
    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    public void onBackPressed () {
        // FGLReceiver gets the first chance to consume the press, then RewardNetworkManager. The
        // default back handling runs only when both return false.
        if (!FGLReceiver.onBackPressed(this)) {
            if (!RewardNetworkManager.getInstance(this).onBackPressed(this)) {
                InjectionUtils.END_INJECTION();
                super.onBackPressed ();
            }
        }
    }

    @Inject
    (
        method = InjectionMethod.INSERT_OR_APPEND,
        insertion = InsertionLocation.START_OF_METHOD
    )
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult (requestCode, resultCode, data);
    }
}

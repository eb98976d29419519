/*
 * Stand-in for the Facebook SDK's login (com.facebook.login), a sign-in service that cannot be had
 * here. A login signs in the stand-in user (StandInGraph.USER_ID) on the main looper with the
 * permissions asked for, added to those already granted, makes it the current access token and
 * reports it to the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInGraph;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn("logInWithReadPermissions", permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn("logInWithPublishPermissions", permissions);
    }

    private void logIn(String call, Collection<String> permissions) {
        Log.i("StandIn", "LoginManager." + call + " " + permissions);
        Set<String> granted = new LinkedHashSet<>();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        granted.addAll(permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = new AccessToken("standin-token-" + granted.size(), StandInGraph.USER_ID, granted);
            AccessToken.setCurrentAccessToken(token);
            Log.i("StandIn", "LoginManager signed in user " + StandInGraph.USER_ID + " with " + granted);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}

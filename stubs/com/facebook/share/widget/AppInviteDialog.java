/*
 * Stand-in for the Facebook SDK's app invite dialog (com.facebook.share.widget). No dialog is
 * drawn: show logs the content it gets under the tag "StandIn" and reports success to the
 * registered callback on the main looper.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final class Result {}

    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {}

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        Log.i("StandIn", "AppInviteDialog.show " + content);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onSuccess(new Result());
            }
        });
    }
}

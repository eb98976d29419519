/*
 * Stand-in for the Facebook SDK's game request dialog (com.facebook.share.widget). No dialog is
 * drawn: show logs the request it would send under the tag "StandIn".
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public GameRequestDialog(Activity activity) {}

    public void show(GameRequestContent content) {
        Log.i("StandIn", "GameRequestDialog.show " + content);
    }
}

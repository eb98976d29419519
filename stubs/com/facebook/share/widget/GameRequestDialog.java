/*
 * Stand-in for the Facebook SDK's game request dialog (com.facebook.share.widget). No dialog is
 * drawn: show keeps the request's data in the stand-in's world (StandInGraph) under a new request
 * id, and logs that id with the request under the tag "StandIn".
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;
import com.facebook.StandInGraph;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public GameRequestDialog(Activity activity) {}

    public void show(GameRequestContent content) {
        String requestId = StandInGraph.addRequest(content.getData());
        Log.i("StandIn", "GameRequestDialog.show request " + requestId + " " + content);
    }
}

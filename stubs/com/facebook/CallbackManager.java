/*
 * Stand-in for the Facebook SDK's callback manager (com.facebook): it is handed the activity
 * results and logs them; the stand-in login and dialogs report to their callbacks directly.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                Log.i("StandIn", "CallbackManager.onActivityResult " + requestCode + " " + resultCode);
                return false;
            };
        }
    }
}

/*
 * Checks the game's outbound store links and analytics. Review and cross-promotion messages start
 * VIEW intents on market URIs, and starting and stopping the activity are matched by analytics
 * calls in the StandIn log.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

public class StoreLinksAndAnalyticsTest extends GameTestBase {
    @Test
    public void reviewRedirectOpensTheGamesStorePage() {
        device.launch();
        device.send("reviewRedirect", "{}");
        Intent intent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.torbero.hogmysterysociety", intent.getDataString());
    }

    @Test
    public void crossPromotionLinksCarryTheReferrerAndUnknownIdsOpenNothing() {
        device.launch();
        // A known appId maps to a package and gets the utm_source referrer appended, while an id
        // with no mapping starts no activity.
        device.send("linkToXPromoApp", "{\"appId\":\"roll-puz1\"}");
        assertEquals("market://details?id=com.example.puzrelicmatch&referrer=utm_source=xpromorollhog2",
                shadowOf(device.app).getNextStartedActivity().getDataString());
        device.send("linkToXPromoApp", "{\"appId\":\"roll-hog3\"}");
        assertTrue(shadowOf(device.app).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example.hogtimecrimes&"));
        device.send("linkToXPromoApp", "{\"appId\":\"roll-other\"}");
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    @Test
    public void nufEndPointIsTrackedWithAppsFlyer() {
        device.launch();
        device.send("markNufEndPoint", "{}");
        // The event is sent with a one-entry map of NUF_COMPLETE to 1.
        assertTrue(logs("StandIn").contains("AppsFlyerLib.trackEvent event {NUF_COMPLETE=1}"));
    }

    @Test
    public void startInitialisesAnalyticsAndStopEndsTheFlurrySession() {
        device.launch();
        assertTrue(logged("StandIn", "AppsFlyerLib.startTracking"));
        assertTrue(logged("StandIn", "FacebookSdk.sdkInitialize"));
        assertTrue(logged("StandIn", "FlurryAgent.onStartSession"));
        // The Flurry session ends on stop, not on destroy.
        device.game.pause().stop();
        assertTrue(logged("StandIn", "FlurryAgent.onEndSession"));
    }
}

/*
 * Checks values the game keeps in shared preferences: saved values and user details come back as
 * sent, the A/B group is derived from the device id, and ten incentive timestamp slots drive
 * video-view counting and the incentive limit.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedStateTest extends GameTestBase {
    @Test
    public void savedValueComesBackInRequestValuesAndAbGroupFollowsDeviceId() {
        device.launch();
        device.send("saveValue", "{\"key\":\"CURRENCY\",\"value\":\"500\"}");
        device.send("requestValues", "{}");
        assertEquals("500", prefs().getString("CURRENCY", null));
        assertEquals("500", last("setStartUpValues").get("CURRENCY"));
        String group = last("setStartUpValues").get("AB_TEST_GROUP");
        // The group is abs(DEVICE_ID hash % 48). Taking the remainder first keeps it within 0 to
        // 47 for negative hashes: -95 % 48 is -47, giving 47. The same id always gives the same
        // group.
        assertEquals(Integer.toString(Math.abs(prefs().getString("DEVICE_ID", "").hashCode() % 48)), group);

        device.send("requestValues", "{}");
        assertEquals(group, last("setStartUpValues").get("AB_TEST_GROUP"));
    }

    @Test
    public void saveUserDetailsStoresNameAndKey() {
        device.launch();
        device.send("saveUserDetails", "{\"username\":\"ann\",\"secretkey\":\"k1\"}");
        assertEquals("ann", prefs().getString("USER_NAME", null));
        assertEquals("k1", prefs().getString("USER_KEY", null));
    }

    @Test
    public void videoViewsCountSlotsOlderThanADay() {
        MainActivity game = device.launch();
        device.send("getNumVideoViews", "{}");
        // With no slot filled, all ten count as older than a day, giving 10; one fresh view drops
        // it to 9.
        assertEquals("10", last("setNumVideoViews").get("num"));
        game.recordIncentViewed();
        device.send("updateNumVideoViews", "{}");
        assertEquals("9", last("setNumVideoViews").get("num"));
    }

    @Test
    public void incentSlotsShiftNewestFirstAndBlockOnlyWhenAllTenAreRecent() {
        MainActivity game = device.launch();
        // Fills slots 1, 9 and 10 so the shift shows: a recorded view moves slot n to n+1, drops
        // the old slot 10 and writes the current time into slot 1.
        prefs().edit().putString("INCENT_TIMESTAMP_1_KEY", "111").putString("INCENT_TIMESTAMP_9_KEY", "999")
                .putString("INCENT_TIMESTAMP_10_KEY", "1000").commit();
        game.recordIncentViewed();
        assertEquals("111", prefs().getString("INCENT_TIMESTAMP_2_KEY", null));
        assertEquals("999", prefs().getString("INCENT_TIMESTAMP_10_KEY", null));
        assertTrue(System.currentTimeMillis() - Long.parseLong(prefs().getString("INCENT_TIMESTAMP_1_KEY", "0")) < 60_000);

        // After the first view, nine more fill all ten slots with recent times, and only then does
        // canShowAnotherIncent turn false.
        for (int i = 0; i < 9; i++) {
            assertTrue(game.canShowAnotherIncent());
            game.recordIncentViewed();
        }
        assertFalse(game.canShowAnotherIncent());
    }

    @Test
    public void noMoreAdsEndsAds() {
        MainActivity game = device.launch();
        assertTrue(game.hasAds());
        game.doNoMoreAds();
        assertFalse(game.hasAds());
    }

    @Test
    public void nonNumericExperienceDoesNotStopTheStart() {
        device.launch();
        device.send("saveValue", "{\"key\":\"EXPERIENCE\",\"value\":\"lots\"}");
        // Reopening reads the saved non-numeric EXPERIENCE; it is passed back unchanged, the start
        // completes, and no Play Games client is built.
        device.open(MainActivity.class, new android.os.Bundle());
        device.send("requestValues", "{}");
        assertEquals("lots", last("setStartUpValues").get("EXPERIENCE"));
        assertFalse(logged("StandIn", "GoogleApiClient.build"));
    }
}

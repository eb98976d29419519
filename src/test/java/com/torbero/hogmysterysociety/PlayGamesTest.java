/*
 * Checks how the game's Play Games client answers messages from the game layer and sign-in
 * results. launchWith writes the EXPERIENCE and ALLOWS_GOOGLE_LOGIN preferences before launch,
 * since they decide whether a client is built and whether it connects at start. Results are read
 * from the StandIn log and from the preference the activity writes back: 2 after a successful
 * sign-in, 1 after a refused sign-in or one that needs resolving.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PlayGamesTest extends GameTestBase {
    private MainActivity launchWith(String experience, String allowsGoogleLogin) {
        // Commits synchronously, so both values are stored before device.launch starts the
        // activity.
        prefs().edit().putString("EXPERIENCE", experience).putString("ALLOWS_GOOGLE_LOGIN", allowsGoogleLogin).commit();
        return device.launch();
    }

    @Test
    public void scoresGoToTheLeaderboardOfTheLevelsCity() {
        launchWith("6000", "0");
        String[] cities = {"paris", "london", "venice", "athens", "berlin", "istanbul", "barcelona", "budapest", "amsterdam",
                "kiev", "new_york", "rio_de_janeiro", "tokyo", "prague", "los_angeles", "mexico_city", "chicago", "dublin", "boston"};
        // The level indexes into cities and the score must reach submitScore unchanged, so level 3
        // posts 103 to leaderboard_athens.
        for (int level = 0; level < cities.length; level++) {
            device.send("postScore", "{\"level\":\"" + level + "\",\"score\":\"" + (100 + level) + "\"}");
            assertTrue(logs("StandIn").contains("Games.Leaderboards.submitScore leaderboard_" + cities[level] + " " + (100 + level)));
        }
        // A missing score is submitted as 0 rather than skipped.
        device.send("postScore", "{\"level\":\"2\"}");
        assertTrue(logs("StandIn").contains("Games.Leaderboards.submitScore leaderboard_venice 0"));
    }

    @Test
    public void leaderboardOfTheCityIsStartedForResult9031() {
        MainActivity game = launchWith("6000", "0");
        // showLeaderboard takes only a level, and 10 selects new_york as in the score list above.
        device.send("showLeaderboard", "{\"level\":\"10\"}");
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // Pins request code 9031, which is distinct from the 9015 used for the sign-in resolution
        // below.
        assertEquals(9031, started.requestCode);
        assertEquals("leaderboard_new_york", started.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void achievementsUnlockByIndex() {
        launchWith("6000", "0");
        String[] achievements = {"object_finder", "item_dealer", "master_collector", "hint_collector", "potion_addict",
                "super_sleuth", "master_of_gifts", "beloved"};
        // Indexes 0 to 7 map in order onto the eight names, so index 2 unlocks
        // achievement_master_collector.
        for (int index = 0; index < achievements.length; index++) {
            device.send("unlockAchievement", "{\"index\":\"" + index + "\"}");
            assertTrue(logs("StandIn").contains("Games.Achievements.unlock achievement_" + achievements[index]));
        }
    }

    @Test
    public void autoSignInStoresItAndACommandConnectsFirstWhenNeeded() {
        launchWith("6000", "0");
        // With preference 0 the first start connects once, and the success rewrites the preference
        // to 2.
        assertEquals(1, count("GoogleApiClient.connect"));
        assertEquals("2", prefs().getString("ALLOWS_GOOGLE_LOGIN", null));

        // A stop-and-resume cycle connects again while the preference is 2, giving the second
        // connect.
        device.game.pause().stop();
        device.game.restart().resume();
        device.settle();
        assertEquals(2, count("GoogleApiClient.connect"));

        device.game.pause().stop();
        // With 1 stored, resuming does not connect and the count stays at 2. The next command
        // connects first and then still unlocks its achievement.
        prefs().edit().putString("ALLOWS_GOOGLE_LOGIN", "1").commit();
        device.game.restart().resume();
        device.settle();
        assertEquals(2, count("GoogleApiClient.connect"));
        device.send("unlockAchievement", "{\"index\":\"0\"}");
        assertEquals(3, count("GoogleApiClient.connect"));
        assertTrue(logs("StandIn").contains("Games.Achievements.unlock achievement_object_finder"));
    }

    @Test
    public void refusedSignInIsStoredAndNotRetriedThisSession() {
        // The next connect fails with code 13 and no resolution. Launching with 1 means that
        // connect happens on the postScore command, not at start.
        GoogleApiClient.nextFailure = new ConnectionResult(13, null);
        launchWith("6000", "1");
        device.send("postScore", "{\"level\":\"0\",\"score\":\"5\"}");
        assertEquals(1, count("GoogleApiClient.connect"));
        assertEquals("1", prefs().getString("ALLOWS_GOOGLE_LOGIN", null));
        // Even with failures cleared, later commands make no further attempt: the connect count
        // stays 1 and no Games call is logged.
        GoogleApiClient.nextFailure = null;
        device.send("postScore", "{\"level\":\"0\",\"score\":\"5\"}");
        device.send("showLeaderboard", "{\"level\":\"0\"}");
        assertEquals(1, count("GoogleApiClient.connect"));
        assertEquals(0, count("Games."));
    }

    @Test
    public void failureWithAResolutionStartsItAndItsResultConnectsAgain() {
        // Uses a real PendingIntent so the activity can start it for a result, which the shadow
        // records with request code 9015.
        PendingIntent resolution = PendingIntent.getActivity(device.app, 0, new Intent("resolve-sign-in"), PendingIntent.FLAG_IMMUTABLE);
        GoogleApiClient.nextFailure = new ConnectionResult(4, resolution);
        MainActivity game = launchWith("6000", "0");
        assertEquals(9015, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // A failure that has a resolution stores 1, as a refusal does.
        assertEquals("1", prefs().getString("ALLOWS_GOOGLE_LOGIN", null));

        GoogleApiClient.nextFailure = null;
        // Passing RESULT_OK for 9015 back makes the activity connect again; after settle the
        // second connect succeeds and the preference returns to 2.
        game.onActivityResult(9015, Activity.RESULT_OK, null);
        device.settle();
        assertEquals(2, count("GoogleApiClient.connect"));
        assertEquals("2", prefs().getString("ALLOWS_GOOGLE_LOGIN", null));
    }

    @Test
    public void belowFiveThousandExperienceThereIsNoClient() {
        // EXPERIENCE 5000 builds no client, while the 6000 used elsewhere does, so none of the
        // three commands logs a client or Games call.
        launchWith("5000", "0");
        device.send("postScore", "{\"level\":\"0\",\"score\":\"5\"}");
        device.send("unlockAchievement", "{\"index\":\"0\"}");
        device.send("showLeaderboard", "{\"level\":\"0\"}");
        assertFalse(logged("StandIn", "GoogleApiClient"));
        assertFalse(logged("StandIn", "Games."));
    }
}

/*
 * Stand-in for Google Play Games (com.google.android.gms.games), a sign-in service that cannot be
 * had here. Unlocks and scores are logged under the tag "StandIn"; a leaderboard intent names its
 * leaderboard.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            Log.i("StandIn", "Games.Achievements.unlock " + id);
        }
    }

    public static final class Leaderboards {
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.i("StandIn", "Games.Leaderboards.submitScore " + leaderboardId + " " + score);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            Log.i("StandIn", "Games.Leaderboards.getLeaderboardIntent " + leaderboardId);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtra("leaderboardId", leaderboardId);
        }
    }
}

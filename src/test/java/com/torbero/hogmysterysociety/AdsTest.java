package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.sysafen.connector.FGLConnector;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends GameTestBase {
    /**
     * Reward type of the most recent giveBTMReward message. last throws an AssertionError when
     * none was sent, so this also checks that a reward was given at all.
     */
    private static String rewardType() {
        return last("giveBTMReward").get("rewardType");
    }

    /**
     * Message text of the most recently shown dialog, which must be an AlertDialog for the cast to
     * pass.
     */
    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void videoRewardIsRecordedUntilTenVideosADay() {
        // One tryPlayVideo gives exactly one ad preparation and one completed video.
        // updateNumVideoViews then answers 9 after this single view, in line with a limit of ten.
        MainActivity game = device.launch();
        device.send("tryPlayVideo", "{}");
        assertEquals(1, sent("prepareForAdShow").size());
        assertEquals(1, sent("incentVideoDone").size());
        device.send("updateNumVideoViews", "{}");
        assertEquals("9", last("setNumVideoViews").get("num"));

        // Nine more recorded views bring the day's count to ten, so the next tryPlayVideo shows
        // the limit dialog instead of an ad. loadNeutralAd stays at the one call made for the
        // first video.
        for (int i = 0; i < 9; i++) game.recordIncentViewed();
        device.send("tryPlayVideo", "{}");
        assertEquals("Video limit reached!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(1, count("FGLConnector.loadNeutralAd"));
    }

    @Test
    public void interstitialOnEverySecondCallButNotOnTheFirstRunNorAfterNoMoreAds() {
        // The first requestValues marks a first run (IS_FIRST is 1 in GameStartTest), and during
        // it neither of the two showAd calls shows an interstitial.
        MainActivity game = device.launch();
        device.send("requestValues", "{}");
        device.send("showAd", "{}");
        device.send("showAd", "{}");
        assertEquals(0, count("FGLConnector.showInterstitialAd"));

        // After a second requestValues the run is no longer the first. Of the three showAd calls
        // that follow, the first and the third each show an interstitial.
        device.send("requestValues", "{}");
        device.send("showAd", "{}");
        assertEquals(1, count("FGLConnector.showInterstitialAd"));
        device.send("showAd", "{}");
        device.send("showAd", "{}");
        assertEquals(2, count("FGLConnector.showInterstitialAd"));

        // doNoMoreAds stops interstitials: two more calls, one of which would have shown an ad by
        // the alternation above, leave the count at 2.
        game.doNoMoreAds();
        device.send("showAd", "{}");
        device.send("showAd", "{}");
        assertEquals(2, count("FGLConnector.showInterstitialAd"));
    }

    @Test
    public void btmAdOfEachTypeGivesItsReward() {
        device.launch();
        // Pairs of BTM type code and the rewardType the game must answer with, from 0 for token to
        // 4 for mystery.
        String[][] expected = {{"0", "token"}, {"1", "gem"}, {"2", "energy"}, {"3", "time"}, {"4", "mystery"}};
        for (String[] typeAndReward : expected) {
            device.send("tryShowBTMAd", "{\"type\":\"" + typeAndReward[0] + "\",\"energy\":\"30\"}");
            assertEquals(typeAndReward[1], rewardType());
        }
        assertEquals(5, sent("giveBTMReward").size());
        assertTrue(logs("StandIn").contains("FGLConnector.loadHelperAd Out of energy! | Watch a short message and get 30 Free Energy! | Get My Free Energy!"));
        assertTrue(logged("StandIn", "FGLConnector.setSuccessAdsVars mediabrix, { \"zone\": \"Android_Reward_Zone_Level\""));
        assertEquals("5", prefs().getString("MEDIABRIX_WATCH_KEY", null));
        assertTrue(logs("GameServer").stream().anyMatch(l -> l.contains("\"action\":\"adShown\",\"trackingCode\":\"Android_Rescue_Energy\"")));
    }

    @Test
    public void networkWithoutItsOwnGuiFallsBackAndTheFakeVideoShowsOnce() {
        // With providesGUI false, the connector has no screen of its own. The game therefore
        // answers tryShowBTMAd with fallbackBTM and no reward, and the engine then plays a fake
        // video.
        FGLConnector.providesGUI = false;
        device.launch();
        device.send("tryShowBTMAd", "{\"type\":\"2\",\"energy\":\"30\"}");
        assertEquals("energy", last("fallbackBTM").get("rewardType"));
        assertTrue(sent("giveBTMReward").isEmpty());
        device.send("tryPlayFakeBTMVideo", "{\"type\":\"energy\"}");
        assertEquals("energy", rewardType());
        // A second fake video for the same fallback gives no second reward, so the count stays at
        // 1.
        device.send("tryPlayFakeBTMVideo", "{\"type\":\"energy\"}");
        assertEquals(1, sent("giveBTMReward").size());

        // A new fallback, here for token, is rewarded again once its fake video plays.
        device.send("tryShowBTMAd", "{\"type\":\"0\"}");
        assertEquals("token", last("fallbackBTM").get("rewardType"));
        device.send("tryPlayFakeBTMVideo", "{\"type\":\"token\"}");
        assertEquals("token", rewardType());
    }

    @Test
    public void preloadsTellTheEngineAndShowsGiveTheirRewards() {
        device.launch();
        // Each row holds a preload suffix, the show message, and the expected reward. Every
        // preload reports rewardType time in adLoadBTMReady, even for HintAd, whose show then
        // rewards hint.
        String[][] ads = {{"TimeAd", "tryToShowTimeAd", "time"}, {"HintAd", "tryToShowHintAd", "hint"}, {"BonusAd", "tryToShowBonusAd", "time"}};
        for (String[] ad : ads) {
            device.send("preload" + ad[0], "{}");
            assertEquals("time", last("adLoadBTMReady").get("rewardType"));
            device.send(ad[1], "{}");
            assertEquals(ad[2], rewardType());
        }
        assertEquals(3, sent("adLoadBTMReady").size());
        // The mystery ad has its own messages: preloadMysteryAd is answered with
        // markMysteryLoaded, and playMysteryAd rewards mystery.
        device.send("preloadMysteryAd", "{}");
        assertEquals(1, sent("markMysteryLoaded").size());
        device.send("playMysteryAd", "{}");
        assertEquals("mystery", rewardType());
    }

    @Test
    public void offerWallAndCurrencyGrant() {
        device.launch();
        device.send("beePrompt", "{}");
        assertTrue(logs("StandIn").contains("FGLConnector.reportAchievement offer_wall"));
        // The grant arrives through the connector's listener rather than an engine message. The
        // device is settled before giveBeeReward is checked for 25 coins.
        FGLConnector.getListener().onVirtualCurrencyGranted(25);
        device.settle();
        assertEquals("25", last("giveBeeReward").get("coins"));
    }

    @Test
    public void unavailableAndFailedAdsTellThePlayerOnce() {
        device.launch();
        // An energy BTM ad is shown while ads still fill. Its reward is the single giveBTMReward
        // counted at the end.
        device.send("tryShowBTMAd", "{\"type\":\"2\",\"energy\":\"30\"}");
        // From here on the connector has no fill. A video attempt gets the no-ads message, a time
        // ad gets the display-error message, and a second failing time ad adds no further dialog.
        FGLConnector.hasFill = false;

        device.send("tryPlayVideo", "{}");
        assertEquals("Sorry, the ad server has no ads to serve at this time!", dialogMessage());

        device.send("tryToShowTimeAd", "{}");
        assertEquals("Sorry, there was an error trying to display your ad!", dialogMessage());
        int dialogs = ShadowDialog.getShownDialogs().size();
        device.send("tryToShowTimeAd", "{}");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // With no fill, a BTM ad of type 3 sends no failedMysteryLoad; only preloadMysteryAd does.
        // No reward beyond the first BTM ad is given.
        device.send("tryShowBTMAd", "{\"type\":\"3\"}");
        assertTrue(sent("failedMysteryLoad").isEmpty());
        device.send("preloadMysteryAd", "{}");
        assertEquals(1, sent("failedMysteryLoad").size());
        assertEquals(1, sent("giveBTMReward").size());
    }
}

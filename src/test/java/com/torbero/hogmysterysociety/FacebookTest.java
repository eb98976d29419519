package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends GameTestBase {
    /**
     * Log lines under the tag that begin with the prefix, kept in logged order.
     */
    private static List<String> lines(String tag, String prefix) {
        return logs(tag).stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Parses the JSON that follows the prefix on the last feed post. With no post logged, get(-1)
     * throws.
     */
    private static JSONObject lastFeedPost() throws Exception {
        List<String> posts = lines("StandIn", "GraphRequest POST me/feed ");
        return new JSONObject(posts.get(posts.size() - 1).substring("GraphRequest POST me/feed ".length()));
    }

    /**
     * Posts the JSON to the device's game server under /bapi/, as another player's device would,
     * and discards the response body.
     */
    private void postToServer(String endpoint, String json) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(device.server.url() + "/bapi/" + endpoint))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Launches the game and saves the user name, with a fixed secret key, as the engine does after
     * login.
     */
    private void launchAs(String userName) {
        device.launch();
        device.send("saveUserDetails", "{\"username\":\"" + userName + "\",\"secretkey\":\"k1\"}");
    }

    @Test
    public void connectLogsInAndSetsTheFbIdOnTheServerOncePerProcess() {
        launchAs("ann");
        device.send("doFBConnect", "{}");
        assertTrue(logs("StandIn").contains("LoginManager.logInWithReadPermissions [email, user_friends, public_profile]"));
        List<String> setFbId = lines("GameServer", "POST /bapi/set_fb_id ");
        assertEquals(1, setFbId.size());
        assertTrue(setFbId.get(0).contains("\"fbId\":\"100000000000001\""));
        assertTrue(setFbId.get(0).contains("\"userName\":\"ann\""));
        assertEquals(Map.of("realName", "Alex", "picture", "https://graph.example/100000000000001/picture"), last("setUserFacebookData"));
        assertEquals("[]", last("friendsLoaded").get("friends"));
        device.send("doFBConnect", "{}");
        assertEquals(1, lines("GameServer", "POST /bapi/set_fb_id ").size());
    }

    @Test
    public void friendsLoadedListsTheFriendsWhoPlayWithTheirGraphNameAndPicture() throws Exception {
        // Bea, a friend of the stand-in user, plays as "bea": her device has posted these.
        postToServer("set_fb_id", "{\"userName\":\"bea\",\"fbId\":\"100000000000002\"}");
        postToServer("update_user_v3", "{\"userName\":\"bea\",\"iconId\":\"4\",\"level\":\"12\",\"vip\":\"1\",\"highScores\":[\"10\",\"20\"]}");
        launchAs("ann");
        device.send("doFBConnect", "{}");
        // The friends parameter holds a JSON array as a string.
        JSONArray friends = new JSONArray(last("friendsLoaded").get("friends"));
        assertEquals(1, friends.length());
        JSONObject bea = friends.getJSONObject(0);
        assertEquals("bea", bea.getString("userName"));
        assertEquals("4", bea.getString("iconId"));
        assertEquals("1", bea.getString("vip_level"));
        assertEquals("12", bea.getString("level"));
        assertEquals("[10,20]", bea.getJSONArray("highScores").toString());
        assertEquals("100000000000002", bea.getString("fbId"));
        assertEquals("https://graph.example/100000000000002/picture", bea.getString("picture"));
        assertEquals("Bea OHara", bea.getString("realName"));
    }

    @Test
    public void friendWithoutAnIdMappingIsListedWithoutGraphDetails() throws Exception {
        // Every request gets resultType 2, listing a player with no uid mapping. The friend is
        // still listed, but without fbId or graph details.
        HttpServer server = answering("{\"resultType\":2,\"hogUserList\":[{\"userName\":\"cy\",\"iconId\":\"1\","
                + "\"vip_level\":\"0\",\"level\":\"3\"}],\"hogUserScores\":[],\"uidMappings\":[]}");
        launchAs("ann");
        device.send("doFBConnect", "{}");
        JSONArray friends = new JSONArray(last("friendsLoaded").get("friends"));
        assertEquals("cy", friends.getJSONObject(0).getString("userName"));
        assertFalse(friends.getJSONObject(0).has("fbId"));
        server.stop(0);
    }

    @Test
    public void bapiErrorAnswerSendsNoRequest() throws Exception {
        // After a resultType 0 answer, neither the staffing request dialog nor a feed post
        // follows.
        HttpServer server = answering("{\"resultType\":0}");
        launchAs("ann");
        device.send("sendFacebookStaffingRequests", "{\"locationId\":\"3\"}");
        device.send("shareWallpost", "{\"bapiType\":\"gift_energy\",\"link\":\"https://fb.example/play\"}");
        assertFalse(logged("StandIn", "GameRequestDialog.show"));
        assertFalse(logged("StandIn", "GraphRequest POST me/feed"));
        server.stop(0);
    }

    @Test
    public void friendPickerInvitesWithTheGamesAppLink() {
        launchAs("ann");
        device.send("showFriendPicker", "{}");
        // The invite carries the game's app link, and the engine receives inviteFinished with
        // completion 0.
        assertTrue(logged("StandIn", "AppInviteDialog.show AppInviteContent{applinkUrl=https://fb.me/YOUR_APP_LINK_ID"));
        assertEquals("0", last("inviteFinished").get("completion"));
    }

    @Test
    public void wallpostCreatesABapiAndPostsItsLinkWithPublishPermission() throws Exception {
        launchAs("ann");
        // A wall post first creates a bapi on the server and asks for publish permission, then
        // posts the link with the new bapi id appended. Its ref is sand_ followed by the first ten
        // characters of the bapi value: gift_energy_pack gives sand_gift_energ.
        device.send("shareWallpost", "{\"bapiType\":\"gift_energy_pack\",\"link\":\"https://fb.example/play\",\"name\":\"N\",\"action\":\"Play\"}");
        assertTrue(lines("GameServer", "POST /bapi/create ").get(0).contains("\"value\":\"gift_energy_pack\""));
        assertTrue(logs("StandIn").contains("LoginManager.logInWithPublishPermissions [publish_actions]"));
        JSONObject post = lastFeedPost();
        assertEquals("https://fb.example/play?bapiId=1", post.getString("link"));
        assertEquals("sand_gift_energ", post.getString("ref"));
        assertEquals("0", last("wallpostFinished").get("completion"));

        // A staffing wall post creates the bapi value staff_ann_3 from user and location, as bapi
        // 2. The same ten-character cut gives the ref sand_staff_ann_.
        device.send("shareStaffingWallpost", "{\"locationId\":\"3\",\"link\":\"https://fb.example/play\"}");
        assertTrue(lines("GameServer", "POST /bapi/create ").get(1).contains("\"value\":\"staff_ann_3\""));
        assertEquals("https://fb.example/play?bapiId=2", lastFeedPost().getString("link"));
        assertEquals("sand_staff_ann_", lastFeedPost().getString("ref"));

        // The install post carries the fixed ref install_and, and each of the three posts ends
        // with wallpostFinished.
        device.send("installWallpost", "{\"link\":\"https://fb.example/install\"}");
        assertEquals("install_and", lastFeedPost().getString("ref"));
        assertEquals(3, sent("wallpostFinished").size());
    }

    @Test
    public void giftsAndGiftRequestsSendGameRequests() {
        launchAs("ann");
        device.send("sendFacebookGifts", "{\"title\":\"T\",\"message\":\"M\",\"giftId\":\"g1\",\"objectId\":\"o1\",\"fbIds\":\"11,12\"}");
        device.send("sendFacebookGiftRequests", "{\"title\":\"T2\",\"message\":\"M2\",\"giftId\":\"g2\",\"objectId\":\"o2\",\"fbIds\":\"13\"}");
        assertEquals(List.of(
                "GameRequestContent{title=T, message=M, to=11,12, data=g1, objectId=o1, actionType=SEND}",
                "GameRequestContent{title=T2, message=M2, to=13, data=g2, objectId=o2, actionType=ASKFOR}"),
                lines("StandIn", "GameRequestDialog.show").stream().map(l -> l.replaceFirst("^GameRequestDialog.show request \\d+ ", "")).collect(Collectors.toList()));
    }

    @Test
    public void appLinksClaimTheirBapi() {
        launchAs("ann");
        // Two bapis are created here: 1 by the wall post and 2 by the staffing request.
        device.send("shareWallpost", "{\"bapiType\":\"gift_energy\",\"link\":\"https://fb.example/play\"}");
        device.send("sendFacebookStaffingRequests", "{\"locationId\":\"3\"}");

        // Claiming bapi 1 sends its type to the engine. Claiming bapi 2 also posts a claim but
        // sends no claimedBapiType. The unknown id 99 is reported as failure_3.
        device.appLink("https://fb.example/play?bapiId=1");
        assertEquals("gift_energy", last("claimedBapiType").get("bapiType"));
        device.appLink("https://fb.example/play?bapiId=2");
        assertEquals(1, sent("claimedBapiType").size());
        assertEquals(2, lines("GameServer", "POST /bapi/claim ").size());
        device.appLink("https://fb.example/play?bapiId=99");
        assertEquals("failure_3", last("claimedBapiType").get("bapiType"));
    }

    @Test
    public void staffingRequestIsClaimedOnceThroughItsRequestIdsAppLink() {
        launchAs("ann");
        device.send("doFBConnect", "{}");
        device.send("sendFacebookGifts", "{\"title\":\"T\",\"message\":\"M\",\"fbIds\":\"11\"}");
        // The third space-separated word of the logged show line is the request id.
        String giftId = lines("StandIn", "GameRequestDialog.show request ").get(0).split(" ")[2];
        device.send("sendFacebookStaffingRequests", "{\"title\":\"Help\",\"message\":\"Staff\",\"locationId\":\"3\",\"objectId\":\"o2\"}");
        assertTrue(lines("GameServer", "POST /bapi/create ").get(0).contains("\"value\":\"staff_ann_3\""));
        String shown = lines("StandIn", "GameRequestDialog.show request ").get(1);
        assertTrue(shown.endsWith(" GameRequestContent{title=Help, message=Staff, to=null, data=staff_1, objectId=o2, actionType=ASKFOR}"));
        // Kept so the app link below can name this staffing request.
        String requestId = shown.split(" ")[2];

        // The gift request carries no data: it is only deleted, and the staffing request after it is claimed.
        device.appLink("https://fb.example/play?request_ids=555," + giftId + "," + requestId);
        assertTrue(lines("GameServer", "POST /bapi/claim ").get(0).contains("\"bapiId\":\"1\""));
        assertTrue(logs("StandIn").contains("GraphRequest DELETE /" + giftId + " Bundle[{}]"));
        assertTrue(logs("StandIn").contains("GraphRequest DELETE /" + requestId + " Bundle[{}]"));
        // checkStaffingClaims then reports one claim for location 3.
        device.send("checkStaffingClaims", "{\"locationId\":\"3\",\"value\":\"staff_ann_3\"}");
        assertEquals(Map.of("locationId", "3", "claimCount", "1"), last("setClaimedStaffing"));

        // Opening the same request link again posts no second claim and sends no claimedBapiType.
        device.appLink("https://fb.example/play?request_ids=" + requestId);
        assertEquals(1, lines("GameServer", "POST /bapi/claim ").size());
        assertTrue(sent("claimedBapiType").isEmpty());
    }

    @Test
    public void appEventsFollowResumeAndPauseAndResultsReachTheCallbackManager() {
        MainActivity game = device.launch();
        // Launching activates app events, and they are deactivated only once the game pauses.
        assertTrue(logs("StandIn").contains("AppEventsLogger.activateApp"));
        assertFalse(logs("StandIn").contains("AppEventsLogger.deactivateApp"));
        device.game.pause();
        assertTrue(logs("StandIn").contains("AppEventsLogger.deactivateApp"));
        // The activity result reaches the callback manager with its request code and result code.
        // RESULT_OK is -1, as the logged line shows.
        game.onActivityResult(64206, Activity.RESULT_OK, null);
        assertTrue(logs("StandIn").contains("CallbackManager.onActivityResult 64206 -1"));
    }
}

/*
 * Drives makeWebRequest, logData and the staffing messages against a local HTTP server and checks
 * what the game sends and which message comes back. The default server's answer describes the
 * request, so tests parse the processWebResponse body and read endpoint and params from it;
 * answering supplies a fixed body instead. Requests run off the UI thread and their answers are
 * handed back on it, so the failure test calls receiveMessage directly and waits by hand.
 */
package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import start.Device;

public class WebRequestsTest extends GameTestBase {
    private static JsonNode json(String text) throws Exception {
        // readTree throws on text that is not JSON, which fails the test.
        return new ObjectMapper().readTree(text);
    }

    @Test
    public void getRequestCarriesTheTypesParametersAndAnswersWithTheBody() throws Exception {
        device.launch();
        device.send("saveUserDetails", "{\"username\":\"ann\",\"secretkey\":\"k1\"}");
        // Type 7 maps param1 to friendNames and param2 to giftId. The user name and key come from
        // the details saved just before, and index comes back as requestId.
        device.send("makeWebRequest", "{\"type\":\"7\",\"index\":\"4\",\"param1\":\"bob,cy\",\"param2\":\"g9\"}");
        // The first server log line must show a GET to the send_gift path.
        assertTrue(logs("GameServer").get(0).startsWith("GET /bapi/send_gift "));
        Map<String, String> answer = last("processWebResponse");
        assertEquals("4", answer.get("requestId"));
        JsonNode params = json(answer.get("response")).get("params");
        assertEquals("ann", params.get("userName").asText());
        assertEquals("k1", params.get("key").asText());
        assertEquals("bob,cy", params.get("friendNames").asText());
        assertEquals("g9", params.get("giftId").asText());
        // appId and v are added to the request, with v fixed at 3.
        assertEquals("YOUR_APP_ID", params.get("appId").asText());
        assertEquals("3", params.get("v").asText());
    }

    @Test
    public void eachTypeReachesItsEndpointWithItsParameters() throws Exception {
        // Every listed type carries appId and v, and all but types 8 and 17 also carry userName
        // and key.
        String user = "appId,v,userName,key";
        // Each row holds a type id, the expected endpoint and the exact set of parameter names;
        // type 19 is left out because unknownTypeSendsNothing covers it.
        String[][] types = {
            {"0", "get_new_friends", user}, {"1", "get_pending_gifts", user}, {"2", "get_pending_invites", user},
            {"3", "get_four_friends", user}, {"4", "confirm_invite", user + ",bapiId"}, {"5", "confirm_gift", user + ",bapiId"},
            {"6", "send_friend_request", user + ",friendNames"}, {"7", "send_gift", user + ",friendNames,giftId"},
            {"8", "get_username", "appId,v"}, {"9", "update_user", user + ",iconId,level,vip,h0,h1,h2,h3,h4,h5,h6,h7"},
            {"10", "refresh_friends", user + ",friendNames"}, {"11", "send_gift_request", user + ",friendName,subIndex"},
            {"12", "confirm_gift_request", user + ",bapiId"}, {"13", "get_support_tickets", user},
            {"14", "connect_user_id", user + ",foreignAppId,foreignUserName"}, {"15", "update_daily_fulfillment", user},
            {"16", "check_foreign_daily_fulfillment", user + ",foreignAppId,foreignUserName"}, {"17", "get_time", "appId,v"},
            {"18", "update_user_v3", user + ",iconId,level,vip,highScores"}, {"20", "update_user_furniture", user + ",userFurniture"},
            {"21", "get_user_furniture", user + ",targetUserName"}, {"22", "get_event", user},
        };
        device.launch();
        for (String[] type : types) {
            // Every optional field is supplied to each type, so the exact key-set check proves
            // each type takes only its own fields; for example type 9 takes h0 to h7 while type 18
            // takes highScores.
            device.send("makeWebRequest", "{\"type\":\"" + type[0] + "\",\"index\":\"" + type[0] + "\",\"param1\":\"a\","
                    + "\"param2\":\"b\",\"param3\":\"c\",\"h0\":\"1\",\"h7\":\"8\",\"highScores\":\"5,6\"}");
            JsonNode answer = json(last("processWebResponse").get("response"));
            assertEquals(type[0], last("processWebResponse").get("requestId"));
            assertEquals(type[1], answer.get("endpoint").asText());
            java.util.Set<String> keys = new java.util.TreeSet<>();
            answer.get("params").fieldNames().forEachRemaining(keys::add);
            // Sorted sets ignore parameter order, and the type id is the assertion message so a
            // failure names the type.
            assertEquals(type[0], new java.util.TreeSet<>(List.of(type[2].split(","))), keys);
        }
    }

    @Test
    public void type18IsAJsonPostWithHighScoresAsAnArray() throws Exception {
        device.launch();
        // For type 18, param2 becomes level and highScores is split on commas into a JSON array,
        // sent as a POST body.
        device.send("makeWebRequest", "{\"type\":\"18\",\"index\":\"6\",\"param1\":\"3\",\"param2\":\"12\",\"param3\":\"1\",\"highScores\":\"10,20\"}");
        assertTrue(logs("GameServer").get(0).startsWith("POST /bapi/update_user_v3 {"));
        JsonNode params = json(last("processWebResponse").get("response")).get("params");
        assertTrue(params.get("highScores").isArray());
        assertEquals("20", params.get("highScores").get(1).asText());
        assertEquals("12", params.get("level").asText());
    }

    @Test
    public void unknownTypeSendsNothing() {
        device.launch();
        // Type 19 has no endpoint, so no request is made and neither answer message is sent.
        device.send("makeWebRequest", "{\"type\":\"19\",\"index\":\"7\"}");
        assertTrue(logs("GameServer").isEmpty());
        assertTrue(sent("processWebResponse").isEmpty() && sent("processWebFailure").isEmpty());
    }

    @Test
    public void emptyBodyArrivesAsUnderscore() throws Exception {
        HttpServer server = answering("");
        device.launch();
        device.send("makeWebRequest", "{\"type\":\"17\",\"index\":\"1\"}");
        // An empty body is forwarded as an underscore rather than an empty string.
        assertEquals("_", last("processWebResponse").get("response"));
        server.stop(0);
    }

    @Test
    public void htmlPageAndUnreachableServerGiveProcessWebFailure() throws Exception {
        HttpServer server = answering("<html>Bad gateway</html>");
        device.launch();
        // Calling receiveMessage directly, instead of device.send, leaves the UI thread's queue
        // unrun so the hand-back can be observed.
        MainActivity.receiveMessage("makeWebRequest", "{\"type\":\"17\",\"index\":\"1\"}");
        // Polls up to 500 times at 10 ms, about five seconds, for the background request to end.
        for (int i = 0; i < 500 && Device.backgroundWorkRuns(); i++) Thread.sleep(10);
        // The failure waits for the UI thread, as a response does.
        assertTrue(sent("processWebFailure").isEmpty());
        // processWebFailure arrives only after settle runs the UI thread, with index 1 as its
        // requestId.
        device.settle();
        assertEquals("1", last("processWebFailure").get("requestId"));
        server.stop(0);
        // With the server stopped, a type 18 POST cannot connect and also ends in
        // processWebFailure, so no request in this test gets a processWebResponse.
        device.send("makeWebRequest", "{\"type\":\"18\",\"index\":\"2\",\"highScores\":\"1\"}");
        assertEquals("2", last("processWebFailure").get("requestId"));
        assertTrue(sent("processWebResponse").isEmpty());
    }

    @Test
    public void logDataPostsOneEventWithTheSameDeviceIdEveryTime() throws Exception {
        device.launch();
        device.send("logData", "{\"action\":\"play\",\"trackingCode\":\"t1\"}");
        device.send("logData", "{\"action\":\"win\",\"trackingCode\":\"t2\"}");
        List<String> requests = logs("GameServer");
        assertEquals(2, requests.size());
        // Each log line is the method, path and a space followed by the body, so cutting the
        // prefix leaves the posted JSON.
        JsonNode first = json(requests.get(0).substring("POST /log/logpost ".length()));
        JsonNode second = json(requests.get(1).substring("POST /log/logpost ".length()));
        // The two posts may reach the server in either order, so they are swapped until first is
        // the play event.
        if (!first.get("action").asText().equals("play")) {
            JsonNode swap = first;
            first = second;
            second = swap;
        }
        assertEquals("play", first.get("action").asText());
        assertEquals("t1", first.get("trackingCode").asText());
        assertEquals("hog2-and", first.get("appId").asText());
        // userId equals deviceId, and the device id is the same in both posts.
        assertEquals(first.get("userId"), first.get("deviceId"));
        assertEquals(first.get("deviceId"), second.get("deviceId"));
    }

    @Test
    public void staffingClaimsReportTheServersClaimCount() {
        device.launch();
        device.send("saveUserDetails", "{\"username\":\"ann\",\"secretkey\":\"k1\"}");
        device.send("sendFacebookStaffingRequests", "{\"locationId\":\"3\",\"title\":\"Help\",\"message\":\"Staff\"}");
        // After the staffing request, one claim is made through the app link with bapiId=1, so the
        // check reports claimCount 1 for location 3.
        device.appLink("https://example.com/staff?bapiId=1");
        device.send("checkStaffingClaims", "{\"locationId\":\"3\",\"value\":\"staff_ann_3\"}");
        assertEquals("3", last("setClaimedStaffing").get("locationId"));
        assertEquals("1", last("setClaimedStaffing").get("claimCount"));
    }

    @Test
    public void failedStaffingClaimsAnswerSendsNothing() throws Exception {
        // A server answer with resultType 0 counts as failed, so no setClaimedStaffing is sent.
        HttpServer server = answering("{\"resultType\":0}");
        device.launch();
        device.send("checkStaffingClaims", "{\"locationId\":\"3\",\"value\":\"staff_ann_3\"}");
        assertTrue(sent("setClaimedStaffing").isEmpty());
        server.stop(0);
    }
}

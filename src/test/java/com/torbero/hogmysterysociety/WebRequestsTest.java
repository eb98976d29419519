package com.torbero.hogmysterysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import start.Device;

public class WebRequestsTest extends GameTestBase {
    /** Points the game at a server that answers every request with this body. */
    private HttpServer answering(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(Device.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text);
    }

    @Test
    public void getRequestCarriesTheTypesParametersAndAnswersWithTheBody() throws Exception {
        device.launch();
        device.send("saveUserDetails", "{\"username\":\"ann\",\"secretkey\":\"k1\"}");
        device.send("makeWebRequest", "{\"type\":\"7\",\"index\":\"4\",\"param1\":\"bob,cy\",\"param2\":\"g9\"}");
        assertTrue(logs("GameServer").get(0).startsWith("GET /bapi/send_gift "));
        Map<String, String> answer = last("processWebResponse");
        assertEquals("4", answer.get("requestId"));
        JsonNode params = json(answer.get("response")).get("params");
        assertEquals("ann", params.get("userName").asText());
        assertEquals("k1", params.get("key").asText());
        assertEquals("bob,cy", params.get("friendNames").asText());
        assertEquals("g9", params.get("giftId").asText());
        assertEquals("YOUR_APP_ID", params.get("appId").asText());
        assertEquals("3", params.get("v").asText());
    }

    @Test
    public void type18IsAJsonPostWithHighScoresAsAnArray() throws Exception {
        device.launch();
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
        device.send("makeWebRequest", "{\"type\":\"19\",\"index\":\"7\"}");
        assertTrue(logs("GameServer").isEmpty());
        assertTrue(sent("processWebResponse").isEmpty() && sent("processWebFailure").isEmpty());
    }

    @Test
    public void emptyBodyArrivesAsUnderscore() throws Exception {
        HttpServer server = answering("");
        device.launch();
        device.send("makeWebRequest", "{\"type\":\"17\",\"index\":\"1\"}");
        assertEquals("_", last("processWebResponse").get("response"));
        server.stop(0);
    }

    @Test
    public void htmlPageAndUnreachableServerGiveProcessWebFailure() throws Exception {
        HttpServer server = answering("<html>Bad gateway</html>");
        device.launch();
        device.send("makeWebRequest", "{\"type\":\"17\",\"index\":\"1\"}");
        assertEquals("1", last("processWebFailure").get("requestId"));
        server.stop(0);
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
        JsonNode first = json(requests.get(0).substring("POST /log/logpost ".length()));
        JsonNode second = json(requests.get(1).substring("POST /log/logpost ".length()));
        assertEquals("play", first.get("action").asText());
        assertEquals("t1", first.get("trackingCode").asText());
        assertEquals("hog2-and", first.get("appId").asText());
        assertEquals(first.get("userId"), first.get("deviceId"));
        assertEquals(first.get("deviceId"), second.get("deviceId"));
    }

    @Test
    public void staffingClaimsReportTheServersClaimCount() {
        device.launch();
        device.send("saveUserDetails", "{\"username\":\"ann\",\"secretkey\":\"k1\"}");
        device.send("sendFacebookStaffingRequests", "{\"locationId\":\"3\",\"title\":\"Help\",\"message\":\"Staff\"}");
        device.appLink("https://example.com/staff?bapiId=1");
        device.send("checkStaffingClaims", "{\"locationId\":\"3\",\"value\":\"staff_ann_3\"}");
        assertEquals("3", last("setClaimedStaffing").get("locationId"));
        assertEquals("1", last("setClaimedStaffing").get("claimCount"));
    }

    @Test
    public void failedStaffingClaimsAnswerSendsNothing() throws Exception {
        HttpServer server = answering("{\"resultType\":0}");
        device.launch();
        device.send("checkStaffingClaims", "{\"locationId\":\"3\",\"value\":\"staff_ann_3\"}");
        assertTrue(sent("setClaimedStaffing").isEmpty());
        server.stop(0);
    }
}

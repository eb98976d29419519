/*
 * Stand-in for the game's servers (the bapi backend, the studio's friend service and the telemetry
 * log), which cannot be reached from here. One small HTTP server on 127.0.0.1 and a free port,
 * answering what the game reads, from what it was sent, and logging each request (method, path,
 * query or body) under the tag "GameServer":
 * - /bapi/create stores the value under a new bapiId; /bapi/claim returns resultType 2 with the
 *   stored value (resultType 3 for an unknown id) and counts the claim;
 *   /bapi/get_claims_count_by_value returns how many times a value was claimed;
 * - /bapi/set_fb_id remembers a user's fbId; /bapi/get_fb_friends returns hogUserList,
 *   hogUserScores and uidMappings for the asked fbIds whose users it knows (their icon, level, vip
 *   and high scores as update_user and update_user_v3 last sent them);
 * - every other /bapi/ endpoint echoes the parameters it received; /log/logpost accepts.
 */
package backend;

import android.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, String> bapis = new HashMap<>();
    private final Map<String, Integer> claimCounts = new HashMap<>();
    private final Map<String, String> fbIds = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private int nextBapiId = 1;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The scheme, host and port to point the game at, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Log.i("GameServer", exchange.getRequestMethod() + " " + path + " " + (body.isEmpty() ? (query == null ? "" : query) : body));
        Object answer;
        try {
            Map<String, Object> params = body.isEmpty() ? queryParams(query) : mapper.readValue(body, Map.class);
            answer = answer(path, params);
        } catch (IOException | RuntimeException e) {
            answer = Map.of("resultType", 0, "error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> queryParams(String query) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized Object answer(String path, Map<String, Object> params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultType", 2);
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/log/")) {
            return result;
        }
        switch (endpoint) {
            case "create": {
                String bapiId = String.valueOf(nextBapiId++);
                bapis.put(bapiId, (String) params.get("value"));
                result.put("bapiId", bapiId);
                return result;
            }
            case "claim": {
                String value = bapis.get(String.valueOf(params.get("bapiId")));
                if (value == null) {
                    result.put("resultType", 3);
                } else {
                    claimCounts.merge(value, 1, Integer::sum);
                    result.put("value", value);
                }
                return result;
            }
            case "get_claims_count_by_value":
                result.put("claimCount", claimCounts.getOrDefault((String) params.get("value"), 0));
                return result;
            case "set_fb_id":
                fbIds.put(String.valueOf(params.get("userName")), String.valueOf(params.get("fbId")));
                return result;
            case "get_fb_friends":
                return friends((List<?>) params.get("fbIds"));
            case "update_user":
            case "update_user_v3":
                users.put(String.valueOf(params.get("userName")), params);
                // fall through: these answer with what they received too
            default:
                result.put("endpoint", endpoint);
                result.put("params", params);
                return result;
        }
    }

    private Map<String, Object> friends(List<?> asked) {
        List<Object> userList = new ArrayList<>();
        List<Object> userScores = new ArrayList<>();
        List<Object> uidMappings = new ArrayList<>();
        for (Map.Entry<String, String> entry : fbIds.entrySet()) {
            if (asked == null || !asked.contains(entry.getValue())) {
                continue;
            }
            String userName = entry.getKey();
            Map<String, Object> user = users.getOrDefault(userName, Map.of());
            userList.add(Map.of("userName", userName, "iconId", String.valueOf(user.getOrDefault("iconId", "0")),
                    "vip_level", String.valueOf(user.getOrDefault("vip", "0")), "level", String.valueOf(user.getOrDefault("level", "0"))));
            List<Object> scores = new ArrayList<>();
            Object highScores = user.get("highScores");
            if (highScores instanceof List) {
                for (Object score : (List<?>) highScores) {
                    scores.add(Map.of("userName", userName, "score", score));
                }
            }
            userScores.add(scores);
            uidMappings.add(Map.of("userName", userName, "socialNetworkId", entry.getValue()));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hogUserList", userList);
        result.put("hogUserScores", userScores);
        result.put("uidMappings", uidMappings);
        return result;
    }
}

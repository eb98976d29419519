/*
 * Not part of the Facebook SDK: the Facebook stand-in's own small world, which the Graph stand-in
 * (GraphRequest) answers from in place of Facebook's servers. It holds the stand-in user that
 * LoginManager signs in, that user's friends, and the game requests that GameRequestDialog has
 * sent, each under its request id until it is deleted.
 */
package com.facebook;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInGraph {
    public static final String USER_ID = "100000000000001";
    private static final String FIRST_NAME = "Alex";
    /** The stand-in user's friends, each an id and a name. */
    private static final String[][] FRIENDS = {
            {"100000000000002", "Bea O'Hara"}, {"100000000000003", "Carl Lindqvist"}, {"100000000000004", "Dana Wells"}};
    private static final Map<String, String> requests = new HashMap<>();
    private static long lastId;

    private StandInGraph() {}

    /** Keeps a game request's data under a new request id, which it returns. */
    public static synchronized String addRequest(String data) {
        String id = String.valueOf(++lastId);
        requests.put(id, data);
        return id;
    }

    /** Answers a Graph request; without an access token (nobody signed in) with an error. */
    static synchronized GraphResponse answer(AccessToken token, String graphPath, HttpMethod method, Bundle parameters) {
        if (token == null) {
            return new GraphResponse(null, new FacebookException("An active access token must be used"));
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (method == HttpMethod.DELETE) {
                if (requests.remove(path) == null) {
                    return new GraphResponse(null, new FacebookException("Unknown object " + path));
                }
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            if (method == HttpMethod.GET && path.equals("me")) {
                return new GraphResponse(person(token.getUserId(), "first_name", FIRST_NAME), null);
            }
            if (method == HttpMethod.GET && path.equals("me/friends")) {
                JSONArray data = new JSONArray();
                for (String[] friend : FRIENDS) {
                    data.put(person(friend[0], "name", friend[1]));
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
            if (method == HttpMethod.GET && path.isEmpty() && parameters != null) {
                JSONObject found = new JSONObject();
                for (String id : parameters.getString("ids", "").split(",")) {
                    if (requests.containsKey(id)) {
                        found.put(id, new JSONObject().put("id", id).put("data", requests.get(id)));
                    }
                }
                return new GraphResponse(found, null);
            }
            // Anything else, such as a feed post, is taken as posted under a new id.
            return new GraphResponse(new JSONObject().put("id", token.getUserId() + "_" + (++lastId)), null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }

    private static JSONObject person(String id, String nameField, String name) throws JSONException {
        JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", "https://graph.example/" + id + "/picture"));
        return new JSONObject().put("id", id).put(nameField, name).put("picture", picture);
    }
}

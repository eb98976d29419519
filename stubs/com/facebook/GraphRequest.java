/*
 * Stand-in for the Facebook SDK's Graph request (com.facebook). Each request is logged under the
 * tag "StandIn" with its path, method, parameters and posted object, and answered from the
 * stand-in's own small world (StandInGraph), since Facebook's servers can't be reached: "me" and
 * "me/friends" give the signed-in stand-in user and their friends (id, name, picture.data.url);
 * "/" with ids gives the known game requests among them, keyed by id, each with its id and data;
 * DELETE "/<id>" removes a game request; anything else, such as a feed post, is answered with the
 * id of what was posted. A request without an access token is answered with an error.
 * executeAndWait answers on the calling thread, executeAsync on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;
    private JSONObject graphObject;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method) {
        this(accessToken, graphPath, parameters, method, null);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setGraphObject(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    public GraphResponse executeAndWait() {
        Log.i("StandIn", "GraphRequest " + method + " " + graphPath
                + (parameters != null ? " " + parameters : "") + (graphObject != null ? " " + graphObject : ""));
        GraphResponse response = StandInGraph.answer(accessToken, graphPath, method, parameters);
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::executeAndWait);
    }
}

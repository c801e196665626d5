// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a graph request. With no access
// token, or an expired one, it fails; otherwise it answers with what it was asked: the path, the
// method, the parameters and the graph object.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private JSONObject graphObject;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
    }

    public void setGraphObject(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    public GraphResponse executeAndWait() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "OAuthException", "An active access token must be used"));
        }
        try {
            JSONObject params = new JSONObject();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    params.put(key, String.valueOf(parameters.get(key)));
                }
            }
            JSONObject answer = new JSONObject()
                    .put("path", graphPath)
                    .put("method", httpMethod.name())
                    .put("parameters", params)
                    .put("object", graphObject == null ? new JSONObject() : graphObject);
            return new GraphResponse(answer, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(100, "GraphMethodException", e.getMessage()));
        }
    }
}

/*
 * Stand-in for com.facebook.GraphResponse (Facebook Graph service): the answer to a request.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    public GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + object + "}";
    }
}

// Stand-in for the Facebook SDK's GraphResponse: a JSON answer of the stand-in Graph API.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    public GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return jsonObject.toString();
    }
}

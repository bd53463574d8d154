// Stand-in for the Facebook SDK's GraphRequest: answers "/me/friends" with the stand-in account's friends (empty unless a test sets them)
// in pages of "limit" with cursor paging as the Graph API does (no "paging" on an empty page), and "me" with its id and e-mail.
package com.facebook;

import android.os.Bundle;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static JSONArray friends = new JSONArray();

    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * Sets the friends "/me/friends" answers, as Graph API objects: {"id", "name", "picture": {"data": {"url"}}}.
     */
    public static void setFriends(JSONArray friendList) {
        friends = friendList;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /**
     * Empty in this stub, whereas the SDK replaces the request's parameters; here only the bundle
     * given to the constructor counts.
     */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Runs synchronously and calls back on the caller's thread, unlike the SDK, which sends the
     * request in the background; the token and HTTP method are ignored.
     */
    public void executeAsync() {
        JSONObject json = new JSONObject();
        try {
            if ("me".equals(graphPath)) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                json.put("id", accessToken == null ? null : accessToken.getUserId());
                json.put("email", LoginManager.getAccountEmail());
            } else {
                JSONArray all = "/me/friends".equals(graphPath) ? friends : new JSONArray();
                int from = parameters.getString("after") == null ? 0 : Integer.parseInt(parameters.getString("after"));
                int to = Math.min(all.length(), from + parameters.getInt("limit", 25));
                JSONArray data = new JSONArray();
                for (int i = from; i < to; i++) {
                    data.put(all.get(i));
                }
                json.put("data", data);
                if (to > from) {
                    JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("before", "" + from).put("after", "" + to));
                    if (to < all.length()) {
                        paging.put("next", "https://graph.facebook.com/v2.8/me/friends?limit=" + (to - from) + "&after=" + to);
                    }
                    json.put("paging", paging);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onCompleted(new GraphResponse(json));
    }
}

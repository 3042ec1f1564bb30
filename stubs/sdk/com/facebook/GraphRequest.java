// Stand-in for the Facebook SDK's GraphRequest: /me answers with the one stand-in user, on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the "fields" asked for (default id and name; id always); no token gives a null object. */
    public void executeAsync() {
        // Unlike the SDK, no network request is sent: the object is built locally, and the
        // GraphResponse carries no error, even for a null token.
        final JSONObject me = accessToken == null ? null : me(parameters.getString("fields", "id,name"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    /**
     * Names other than name and email are dropped without error, unlike the Graph API.
     */
    private static JSONObject me(String fields) {
        JSONObject me = new JSONObject();
        try {
            me.put("id", "1000001");
            for (String field : fields.split(",")) {
                if (field.trim().equals("name")) {
                    me.put("name", "Sam Social");
                } else if (field.trim().equals("email")) {
                    me.put("email", "social.user@example.com");
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}

// Stand-in for the Facebook SDK's GraphRequest: a "me" request answered from the sign-in's token.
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

    /**
     * Answers on the main thread from the token's own values, with no network call.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(null, new FacebookRequestError("no access token")));
                    return;
                }
                JSONObject me = buildMe();
                callback.onCompleted(me, new GraphResponse(me, null));
            }
        });
    }

    private JSONObject buildMe() {
        JSONObject all = new JSONObject();
        try {
            all.put("id", accessToken.getUserId());
            all.put("name", accessToken.getName());
            all.put("email", accessToken.getEmail());
            String fields = parameters == null ? null : parameters.getString("fields");
            // With no fields given this returns id, name and email; the Graph API's me returns
            // only id and name by default.
            if (fields == null) {
                return all;
            }
            JSONObject me = new JSONObject();
            for (String field : fields.split(",")) {
                String key = field.trim();
                if (all.has(key)) {
                    me.put(key, all.get(key));
                }
            }
            return me;
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }
}

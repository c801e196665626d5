// Stand-in for the Weibo SDK (a sign-in service, not rebuilt): a Weibo user profile.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id;

    public static User parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("id")) {
                return null;
            }
            User user = new User();
            user.id = json.getString("id");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}

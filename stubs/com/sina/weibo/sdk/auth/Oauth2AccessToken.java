// Stand-in for the Weibo SDK (a sign-in service, not rebuilt): an access token read from the
// token endpoint's answer; valid while it has a token and has not expired.
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {
    private String token;
    private String uid;
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Oauth2AccessToken parsed = new Oauth2AccessToken();
            parsed.token = json.optString("access_token");
            parsed.uid = json.optString("uid");
            parsed.expiresTime = System.currentTimeMillis() + json.optLong("expires_in") * 1000;
            return parsed;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}

// Stand-in for the Weibo SDK (a sign-in service, not rebuilt): sends a request to the Weibo servers
// and hands the answer to the listener later on the main thread. The servers' answers are computed
// here from the request:
// - oauth2/access_token: the authorisation page issues codes "<uid>:<seconds>" (the user who
//   approved and how long the grant lasts); such a code gets a token for that user with that
//   lifetime, any other code is refused (WeiboException).
// - users/show.json: the profile of the uid asked for; messages/invite.json: sent to the uid.
//   Both need an access token and a numeric uid, else WeiboException.
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsyncWeiboRunner {
    private static final Pattern CODE = Pattern.compile("(\\d+):(-?\\d+)");

    public static void requestAsync(String url, WeiboParameters params, String method, final RequestListener listener) {
        String response = null;
        WeiboException error = null;
        try {
            response = answer(url, params);
        } catch (WeiboException e) {
            error = e;
        }
        final String answered = response;
        final WeiboException failed = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failed != null) {
                    listener.onWeiboException(failed);
                } else {
                    listener.onComplete(answered);
                }
            }
        });
    }

    private static String answer(String url, WeiboParameters params) {
        if (url.endsWith("/oauth2/access_token")) {
            String code = params.get("code");
            Matcher m = CODE.matcher(code == null ? "" : code);
            if (!m.matches()) {
                throw new WeiboException("invalid_grant");
            }
            String token = Integer.toHexString((params.get("client_id") + code).hashCode());
            return "{\"access_token\":\"" + token + "\",\"uid\":\"" + m.group(1) + "\",\"expires_in\":" + m.group(2) + "}";
        }
        String uid = params.get("uid");
        if (TextUtils.isEmpty(params.get("access_token")) || uid == null || !uid.matches("\\d+")) {
            throw new WeiboException("invalid request");
        }
        if (url.endsWith("/users/show.json")) {
            return "{\"id\":" + uid + "}";
        }
        if (url.endsWith("/messages/invite.json")) {
            return "{\"result\":true,\"uid\":\"" + uid + "\"}";
        }
        throw new WeiboException("not found: " + url);
    }
}

// Stand-in for the Weibo SDK (a sign-in service, not rebuilt): the users API, asked with a token.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class UsersAPI {
    private final Oauth2AccessToken token;

    public UsersAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters();
        params.put("access_token", token.getToken());
        params.put("uid", String.valueOf(uid));
        AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/users/show.json", params, "GET", listener);
    }
}

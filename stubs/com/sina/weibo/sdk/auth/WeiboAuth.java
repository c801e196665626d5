// Stand-in for the Weibo SDK (a sign-in service, not rebuilt): the Weibo page where the user
// approves the app. approve is the page's answer: it hands the code to the waiting listener.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class WeiboAuth {
    private static WeiboAuthListener waiting;

    public void authorize(WeiboAuthListener listener) {
        waiting = listener;
    }

    /** The user approved on the Weibo page, which gives back this code. */
    public static void approve(String code) {
        WeiboAuthListener listener = waiting;
        waiting = null;
        if (listener != null) {
            Bundle values = new Bundle();
            values.putString("code", code);
            listener.onComplete(values);
        }
    }
}

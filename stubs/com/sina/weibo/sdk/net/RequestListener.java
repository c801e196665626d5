// Stand-in for the Weibo SDK (a sign-in service, not rebuilt): hears the answer to a Weibo request.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}

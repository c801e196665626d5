// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): a video.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class ShareVideo extends ShareModel {
    ShareVideo(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setLocalUrl(Uri localUrl) { params.putParcelable("local_url", localUrl); return this; }

        public ShareVideo build() {
            return new ShareVideo(params);
        }
    }
}

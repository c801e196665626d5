// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): a video.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareVideoContent extends ShareContent {
    ShareVideoContent(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setVideo(ShareVideo video) { params.putBundle("video", video.params); return this; }

        public ShareVideoContent build() {
            return new ShareVideoContent(params);
        }
    }
}

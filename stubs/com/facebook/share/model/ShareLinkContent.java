// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): a link.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class ShareLinkContent extends ShareContent {
    ShareLinkContent(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setContentUrl(Uri contentUrl) { params.putParcelable("content_url", contentUrl); return this; }

        public ShareLinkContent build() {
            return new ShareLinkContent(params);
        }
    }
}

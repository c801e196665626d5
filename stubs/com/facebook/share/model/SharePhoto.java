// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): a photo.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class SharePhoto extends ShareModel {
    SharePhoto(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setImageUrl(Uri imageUrl) { params.putParcelable("image_url", imageUrl); return this; }

        public SharePhoto build() {
            return new SharePhoto(params);
        }
    }
}

// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): an Open Graph story.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphContent extends ShareContent {
    ShareOpenGraphContent(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setPreviewPropertyName(String previewPropertyName) { params.putString("preview_property_name", previewPropertyName); return this; }

        public Builder setAction(ShareOpenGraphAction action) { params.putBundle("action", action.params); return this; }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(params);
        }
    }
}

// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): an app invite.
package com.facebook.share.model;

import android.os.Bundle;

public final class AppInviteContent extends ShareModel {
    AppInviteContent(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setApplinkUrl(String applinkUrl) { params.putString("applink_url", applinkUrl); return this; }

        public Builder setPreviewImageUrl(String previewImageUrl) { params.putString("preview_image_url", previewImageUrl); return this; }

        public AppInviteContent build() {
            return new AppInviteContent(params);
        }
    }
}

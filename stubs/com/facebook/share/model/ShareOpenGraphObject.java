// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): an Open Graph object.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphObject extends ShareModel {
    ShareOpenGraphObject(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder putString(String key, String value) { params.putString(key, value); return this; }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(params);
        }
    }
}

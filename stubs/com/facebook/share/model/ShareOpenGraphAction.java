// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): an Open Graph action.
package com.facebook.share.model;

import android.os.Bundle;

/**
 * Later setters change built actions, which share the builder's Bundle; the Facebook SDK copies
 * it.
 */
public final class ShareOpenGraphAction extends ShareModel {
    ShareOpenGraphAction(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder setActionType(String actionType) { params.putString("og:type", actionType); return this; }

        public Builder putObject(String key, ShareOpenGraphObject object) { params.putBundle(key, object.params); return this; }

        public Builder putBoolean(String key, boolean value) { params.putBoolean(key, value); return this; }

        public Builder putString(String key, String value) { params.putString(key, value); return this; }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(params);
        }
    }
}

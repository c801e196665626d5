// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): photos.
package com.facebook.share.model;

import android.os.Bundle;
import java.util.ArrayList;

public final class SharePhotoContent extends ShareContent {
    SharePhotoContent(Bundle params) {
        super(params);
    }

    public static final class Builder {
        private final Bundle params = new Bundle();

        public Builder addPhoto(SharePhoto photo) {
            ArrayList<Bundle> photos = params.getParcelableArrayList("photos");
            if (photos == null) {
                photos = new ArrayList<>();
                params.putParcelableArrayList("photos", photos);
            }
            // A null photo throws here, while the SDK's builder skips it.
            photos.add(photo.params);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(params);
        }
    }
}

// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): content the share dialog shows.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent extends ShareModel {
    ShareContent(Bundle params) {
        super(params);
    }
}

// Stand-in for the Facebook SDK's sharing (a sign-in service, not rebuilt): what is shared, kept as
// the extras the dialog hands Facebook's screen.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareModel {
    public final Bundle params;

    ShareModel(Bundle params) {
        this.params = params;
    }
}

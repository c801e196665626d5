// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): told whether the consent
// dialog could be loaded.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode);
}

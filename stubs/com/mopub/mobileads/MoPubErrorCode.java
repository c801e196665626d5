// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): why an ad or the consent
// dialog failed.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NO_CONNECTION,
    MISSING_AD_UNIT_ID,
    VIDEO_PLAYBACK_ERROR
}

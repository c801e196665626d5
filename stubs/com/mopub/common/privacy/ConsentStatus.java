// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): the user's consent to
// personalised ads.
package com.mopub.common.privacy;

public enum ConsentStatus {
    UNKNOWN,
    EXPLICIT_YES,
    EXPLICIT_NO,
    DNT,
    POTENTIAL_WHITELIST
}

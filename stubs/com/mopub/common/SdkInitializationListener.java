// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): told when the SDK has
// finished initialising.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}

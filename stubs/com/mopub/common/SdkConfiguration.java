// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): the ad unit id the SDK is
// initialised with.
package com.mopub.common;

import java.util.List;

public class SdkConfiguration {
    final String adUnitId;

    private SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withNetworksToInit(List<String> networks) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }
}

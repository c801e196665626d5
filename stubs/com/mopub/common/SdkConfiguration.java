// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): the ad unit id the SDK is
// initialised with, and the mediated networks to start along with it.
package com.mopub.common;

import java.util.ArrayList;
import java.util.List;

public class SdkConfiguration {
    final String adUnitId;
    final List<String> networksToInit;

    private SdkConfiguration(String adUnitId, List<String> networksToInit) {
        this.adUnitId = adUnitId;
        this.networksToInit = networksToInit;
    }

    public static class Builder {
        private final String adUnitId;
        private List<String> networksToInit = new ArrayList<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withNetworksToInit(List<String> networks) {
            networksToInit = new ArrayList<>(networks);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId, networksToInit);
        }
    }
}

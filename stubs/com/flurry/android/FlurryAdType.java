// Stand-in for the Flurry ads SDK (an ad service, not had here): the kind of an ad, which the app
// only receives in FlurryAdListener.shouldDisplayAd.
package com.flurry.android;

public enum FlurryAdType {
}

// Stand-in for the Flurry ads SDK (an ad service, not had here): keeps the app's ad listener and
// shows an ad space's ad as a view, tagged with the space's name, in the view group given.
package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class FlurryAds {
    private static FlurryAdListener listener;

    private FlurryAds() {}

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        View ad = new View(context);
        ad.setTag(adSpace);
        viewGroup.addView(ad);
    }

    /** Flurry tells the app about its ad spaces through this listener: the one member by which Flurry acts. */
    public static FlurryAdListener getAdListener() {
        return listener;
    }
}

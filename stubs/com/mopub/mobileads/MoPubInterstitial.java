// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): an interstitial loads, on
// the main thread, when it has an ad unit id and the device is online (the ad server fills every
// such request), and shows once per load as a dialog: its "Learn more" button is the ad's click,
// and closing the dialog dismisses the ad. Each step is told to the listener.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener = null;
    private boolean ready = false;
    private AlertDialog shown = null;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final MoPubErrorCode error = (adUnitId == null || adUnitId.isEmpty()) ? MoPubErrorCode.MISSING_AD_UNIT_ID
                : (network == null || !network.isConnected()) ? MoPubErrorCode.NO_CONNECTION : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, error);
                    return;
                }
                ready = true;
                listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        shown = showAd(activity, "Advertisement", () -> {
            if (listener != null) {
                listener.onInterstitialClicked(this);
            }
        }, () -> {
            shown = null;
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        if (listener != null) {
            listener.onInterstitialShown(this);
        }
        return true;
    }

    /** Shows an ad as a dialog: its "Learn more" button is the ad's click, closing it ends the ad. */
    static AlertDialog showAd(Activity activity, String message, Runnable clicked, Runnable closed) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Learn more", (dialog, which) -> clicked.run())
                .setNegativeButton("Close", null)
                .setOnDismissListener(dialog -> closed.run())
                .show();
    }

    public void destroy() {
        listener = null;
        ready = false;
        if (shown != null) {
            shown.dismiss();
        }
    }
}

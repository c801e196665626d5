// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): a rewarded video loads, on
// the main thread, when the device is online and the ad server offers a video for the ad unit
// (adServerOffers, the one member by which that server acts, names the reward it grants). A loaded
// video plays once, as a dialog in the activity MoPub was initialised with; playing to its end
// (VIDEO_LENGTH_MS) earns the reward, closing the dialog ends it. Each step is told to the listener.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final long VIDEO_LENGTH_MS = 30000;

    private static MoPubRewardedVideoListener listener = null;
    private static Activity activity = null;
    private static final Map<String, MoPubReward> offers = new HashMap<>();
    private static final Set<String> loaded = new HashSet<>();

    /** Called by MoPub.initializeSdk with the activity videos play in. */
    public static void initializeRewardedVideo(Activity playIn) {
        activity = playIn;
    }

    /** The ad server now offers videos for this ad unit, each granting this reward. */
    public static void adServerOffers(String adUnitId, String rewardLabel, int rewardAmount) {
        offers.put(adUnitId, MoPubReward.success(rewardLabel, rewardAmount));
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    private static boolean online() {
        if (activity == null) {
            return false;
        }
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void loadRewardedVideo(final String adUnitId) {
        final MoPubErrorCode error = adUnitId == null ? MoPubErrorCode.MISSING_AD_UNIT_ID
                : !online() ? MoPubErrorCode.NO_CONNECTION
                : !offers.containsKey(adUnitId) ? MoPubErrorCode.NO_FILL : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    loaded.add(adUnitId);
                }
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                } else {
                    listener.onRewardedVideoLoadFailure(adUnitId, error);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (!loaded.remove(adUnitId) || !online()) {
            if (listener != null) {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            }
            return;
        }
        final MoPubReward reward = offers.get(adUnitId);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable playedToEnd = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), reward);
                }
            }
        };
        MoPubInterstitial.showAd(activity, "Rewarded video", () -> {
            if (listener != null) {
                listener.onRewardedVideoClicked(adUnitId);
            }
        }, () -> {
            handler.removeCallbacks(playedToEnd);
            if (listener != null) {
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
        if (listener != null) {
            listener.onRewardedVideoStarted(adUnitId);
        }
        handler.postDelayed(playedToEnd, VIDEO_LENGTH_MS);
    }
}

// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): initialising needs an ad
// unit id and finishes on the main thread; it opens the consent store of the app it runs in and
// gives rewarded videos the activity to play in. The lifecycle calls have nothing to forward to.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

public class MoPub {
    private static PersonalInfoManager personalInfoManager = null;

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        if (configuration.adUnitId == null || configuration.adUnitId.isEmpty()) {
            throw new IllegalArgumentException("MoPub needs an ad unit id to initialise");
        }
        if (context instanceof Activity) {
            MoPubRewardedVideos.initializeRewardedVideo((Activity) context);
        }
        final PersonalInfoManager manager = new PersonalInfoManager(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                personalInfoManager = manager;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    /** Null until initialising has finished. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static void onStart(Activity activity) {}

    public static void onRestart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}
}

/*
 * Bridges the MoPub SDK to native code. Native code calls the public methods to set up, load and
 * show interstitials and rewarded videos and to manage GDPR consent, and MoPub listener events
 * come back through the private native On* methods. SDK calls are posted to the UI thread of
 * SparkActivity.thiz. Interstitials are cached in a map keyed by unit ID, so InitMoPubInterstitial
 * must run before Load or Show finds one. A consent request made before the SDK is initialized is
 * stored and applied when initialization finishes.
 */
package org.calranor.geea.spark2;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A wrapper for MoPub's Java SDK
 */
public class MoPubJava implements ISignal {

    final static String SPARK_LOG_TAG = "Spark2";
    private static String LOG_TAG = "_MoPub";
    private String rewardedVideoUnitID;
    private String rewardedVideoUserID;
    /**
     * Guards InitMoPubRewardedVideo so the global listener is installed once. It is set inside the
     * UI-thread runnable, not on the calling thread.
     */
    private boolean isRewardedVideoInitialized = false;
    /**
     * isSDKInitialized becomes true only in the initialization-finished callback, and
     * isSDKInitialCalled when InitSDK first posts initialization. Together they give InitSDKStatus
     * its 0, 1 or 2.
     */
    private boolean isSDKInitialized = false;
    private boolean isSDKInitialCalled = false;
    /**
     * Holds the latest consent code passed to InitSDK. onInitializationFinished reads it, so a
     * code stored by a later call made before initialization completes is the one applied.
     */
    private int initConsent = 0;



    /**
     * Destroys every cached interstitial, then drops the map and unregisters from SignalManager.
     * The interstitial methods all read mInterstitials, so they are not to be called after this.
     */
    public void OnDestroyFromNative() {
        for (MoPubInterstitial interstitial : mInterstitials.values()) {
            interstitial.destroy();
        }
        
        mInterstitials = null;
        SignalManager.getInstance().unregisterCallback(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // interstitial
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private HashMap<String, MoPubInterstitial> mInterstitials;
    /**
     * Returns at once if an interstitial is already cached for unitId; otherwise it builds one on
     * the UI thread. A null unitId uses the mopubInterstitialUnitID string resource as the ad
     * unit, while the map entry stays keyed by null.
     */
    public void InitMoPubInterstitial(final String unitId) {
        MoPubInterstitial interstitial = mInterstitials.get(unitId);
        if (interstitial != null) {
            return;
        }

        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPubInterstitial interstitial = null;
                if(unitId == null){
                    interstitial = new MoPubInterstitial(SparkActivity.thiz, SparkActivity.thiz.getString(R.string.mopubInterstitialUnitID));
                }else {
                    interstitial = new MoPubInterstitial(SparkActivity.thiz, unitId);
                }
                if (interstitial == null) {
                    OnMopubDidFail();
                    return;
                }

                mInterstitials.put(unitId, interstitial);
                // The default is the most recently created unit. With units "A" then "B"
                // initialized, LoadMoPubInterstitial(null) and ShowMoPubInterstitial(null) both
                // target "B".
                mInterstitialUnitId = unitId;

                // Each callback reports the unitId captured here. Shown fires WillAppear then
                // DidAppear, and dismissed fires WillDisappear then DidDisappear, so native code
                // sees both stages from one MoPub event.
                interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener(){
                    public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) {
                        OnInterstitialDidLoad(unitId);
                    }

                    public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode errorCode) {
                        OnInterstitialDidFail(unitId);
                    }

                    public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {
                        OnInterstitialWillAppear(unitId);
                        OnInterstitialDidAppear(unitId);
                    }

                    public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) {
                        OnInterstitialDidClick(unitId);
                    }

                    public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
                        OnInterstitialWillDisappear(unitId);
                        OnInterstitialDidDisappear(unitId);
                    }
                });
            }
        });
    }

    public void ShowMoPubInterstitial(final String unitId) {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null argument resolves to mInterstitialUnitId. If nothing is cached or the ad
                // has not finished loading, it only logs a warning, and native code gets no
                // callback for the skipped show.
                String realUnitId = (unitId == null) ? mInterstitialUnitId : unitId;
                MoPubInterstitial interstitial = mInterstitials.get(realUnitId);
                if (interstitial == null) {
                    android.util.Log.w(LOG_TAG, "MoPub is not initialized.");
                    return;
                }
                if (!interstitial.isReady()) {
                    android.util.Log.w(LOG_TAG, "Ad is not loaded");
                    return;
                }

                interstitial.show();
            }
        });
    }

    public void LoadMoPubInterstitial(final String unitId) {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resolves a null unit the same way as ShowMoPubInterstitial. The load outcome
                // reaches native code only through the listener installed in
                // InitMoPubInterstitial.
                String realUnitId = (unitId == null) ? mInterstitialUnitId : unitId;
                MoPubInterstitial interstitial = mInterstitials.get(realUnitId);
                if (interstitial == null) {
                    android.util.Log.e(LOG_TAG, "MoPub is not initialized.");
                    return;
                }

                interstitial.load();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // video ad
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void InitMoPubRewardedVideo(final String unitID) {
        // The unit ID chosen below becomes the default that ShowMoPubRewardedVideo and
        // LoadMoPubRewardedVideo use when passed null.
        if (isRewardedVideoInitialized) {
            return;
        }

        if (unitID == null) {
            this.rewardedVideoUnitID = SparkActivity.thiz.getString(R.string.mopubRewardedVideoUnitID);
        } else {
            this.rewardedVideoUnitID = unitID;
        }

        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isRewardedVideoInitialized = true;
                // MoPubRewardedVideos takes one listener for all rewarded units. Each callback
                // reports the unitID given to this method (null when none was given), not the
                // adUnitId MoPub passes in.
                MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
                    @Override
                    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                        OnVideoAdDidLoad(unitID);
                    }

                    @Override
                    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                        OnVideoAdDidFail(unitID);
                    }

                    @Override
                    public void onRewardedVideoStarted(@NonNull String adUnitId) {
                        // One started event is reported to native code as both WillAppear and
                        // DidAppear.
                        OnVideoAdWillAppear(unitID);
                        OnVideoAdDidAppear(unitID);
                    }

                    @Override
                    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                        OnVideoAdDidFailToPlay(unitID);
                    }

                    @Override
                    public void onRewardedVideoClicked(@NonNull String adUnitId) {
                    }

                    @Override
                    public void onRewardedVideoClosed(@NonNull String adUnitId) {
                        OnVideoAdWillDisappear(unitID);
                        OnVideoAdDidDisappear(unitID);
                    }

                    @Override
                    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitId, @NonNull MoPubReward reward) {
                        // A reward is forwarded, with its label and amount, only when MoPub marks
                        // it successful; otherwise completion sends nothing to native code.
                        if(reward.isSuccessful()) {
                            OnVideoAdShouldReward(reward.getLabel(), reward.getAmount());
                        }
                    }
                });
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private String mInterstitialUnitId;
    public void ShowMoPubRewardedVideo(String unitId) {
        // Falls back to the unit set by InitMoPubRewardedVideo. If nothing is available for that
        // unit, it logs and returns without any native callback.
        final String adUnitId = (unitId == null) ? rewardedVideoUnitID : unitId;

        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                    MoPubRewardedVideos.showRewardedVideo(adUnitId);
                } else {
                    android.util.Log.w(LOG_TAG, "No rewarded video available");
                }
            }
        });
    }

    public void LoadMoPubRewardedVideo(String unitId) {
        // Only requests the load. Success or failure is reported through the listener from
        // InitMoPubRewardedVideo, so that must be installed first for native code to hear the
        // result.
        final String adUnitId = (unitId == null) ? rewardedVideoUnitID : unitId;

        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideos.loadRewardedVideo(adUnitId);
            }
        });
    }

    public void SetUserID(String userID) {
        this.rewardedVideoUserID = userID;
    }

    /**
     * The map is created here, so every interstitial method depends on this constructor having
     * run.
     */
    public MoPubJava() {
        SignalManager.getInstance().registerCallback(this);
        mInterstitials = new HashMap<String, MoPubInterstitial>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        // This and the following lifecycle methods each post the matching MoPub lifecycle call to
        // the UI thread, passing SparkActivity.thiz.
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPub.onStart(SparkActivity.thiz);
            }
        });
    }

    @Override
    public void onPause() {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPub.onPause(SparkActivity.thiz);
            }
        });
    }

    @Override
    public void onStop() {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPub.onStop(SparkActivity.thiz);
            }
        });
    }

    @Override
    public void onResume() {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPub.onResume(SparkActivity.thiz);
            }
        });
    }

    @Override
    public void onDestroy() {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPub.onDestroy(SparkActivity.thiz);
            }
        });
    }

    @Override
    public void onRestart() {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPub.onRestart(SparkActivity.thiz);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
    // end ISignal interface

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /* Native callback Functions */
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private native void OnInterstitialDidLoad(String adUnitID);
    private native void OnInterstitialDidFail(String adUnitID);
    private native void OnInterstitialWillAppear(String adUnitID);
    private native void OnInterstitialDidAppear(String adUnitID);
    private native void OnInterstitialDidClick(String adUnitID);
    private native void OnInterstitialWillDisappear(String adUnitID);
    private native void OnInterstitialDidDisappear(String adUnitID);

    private native void OnMopubDidFail();
    private native void OnVideoAdDidLoad(String unitID);
    private native void OnVideoAdDidFail(String unitID);
    private native void OnVideoAdWillAppear(String unitID);
    private native void OnVideoAdDidAppear(String unitID);
    private native void OnVideoAdDidFailToPlay(String unitID);
    private native void OnVideoAdWillDisappear(String unitID);
    private native void OnVideoAdDidDisappear(String unitID);
    private native void OnVideoAdShouldReward(String rewardLabel, int rewardAmount);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /* GDPR Functions */
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private PersonalInfoManager GetPersonalInfoManager() {
        // Fetched from MoPub on every call rather than cached.
        return MoPub.getPersonalInformationManager();
    }

    public void InitSDK(final String appId, final int consent) {
        // consent: 0 unknown, 1 grant, -1 revoke, 2 ask
        android.util.Log.i(SPARK_LOG_TAG, "Mopub InitSDK, consent = " + consent);

        // The consent code is stored before the checks below, so even an early-returning call
        // updates what initialization will apply.
        this.initConsent = consent;

        // Once initialized, the consent code is applied at once: 2 shows the dialog, 1 grants and
        // -1 revokes, while 0 does nothing.
        if (isSDKInitialized) {
            if (consent == 2) {
                ShowConsentDialog( );
            }
            else if (consent == 1) {
                GrantConsent();
            } else if (consent == -1) {
                RevokeConsent();
            }
            return;
        }

        // Initialization is already under way. Example: GrantConsent before init calls
        // InitSDK(null, 1), which stores 1 and returns here, and the completion callback then
        // grants.
        if (isSDKInitialCalled) {
            return;
        }

        isSDKInitialCalled = true;

        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String id;

                // Two mediation adapter class names are handed to the SDK to initialize along with
                // it.
                List<String> networkConfigurations = new ArrayList<String>();
                networkConfigurations.add(
                        "com.mopub.mobileads.VungleRewardedVideo");
                networkConfigurations.add(
                        "com.mopub.mobileads.AdColonyRewardedVideo");

                // A null appId falls back to the rewarded-video unit ID string resource as the ID
                // for SDK configuration.
                if (appId == null) {
                    id = SparkActivity.thiz.getString(R.string.mopubRewardedVideoUnitID);
                } else {
                    id = appId;
                }

                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(id).withNetworksToInit(networkConfigurations).build();
                try {
                    MoPub.initializeSdk(SparkActivity.thiz, sdkConfiguration, new SdkInitializationListener() {
                        @Override
                        public void onInitializationFinished() {
                            // Any nonzero code forces GDPR to apply. Then 1 grants and -1 revokes,
                            // while 0 or 2 loads the consent dialog, which is shown only for 2.
                            isSDKInitialized = true;

                            if (initConsent != 0) {
                                GetPersonalInfoManager().forceGdprApplies();
                            }

                            if (initConsent == 1) {
                                GetPersonalInfoManager().grantConsent();
                            } else if (initConsent == -1) {
                                GetPersonalInfoManager().revokeConsent();
                            } else {
                                GetPersonalInfoManager().loadConsentDialog(new ConsentDialogListener() {
                                    @Override
                                    public void onConsentDialogLoaded() {
                                        if (initConsent == 2) {
                                            GetPersonalInfoManager().showConsentDialog();
                                        }
                                    }

                                    @Override
                                    public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                                        android.util.Log.i(SPARK_LOG_TAG, "Mopub Consent dialog failed to load. Error Code: " + moPubErrorCode.toString());
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown synchronously by initializeSdk land here.
                    // isSDKInitialCalled stays true, so later InitSDK calls return early and
                    // InitSDKStatus keeps reporting 2.
                    android.util.Log.e(SPARK_LOG_TAG, "[MoPub] initializeSdk error", e);
                }
            }
        });
    }

    /**
     * Returns 0 if InitSDK was never called, 2 while the completion callback has not yet run, and
     * 1 once it has.
     */
    public int InitSDKStatus() {
        if(!isSDKInitialCalled) {
            return 0;
        }
        else {
            if(isSDKInitialized) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * Before initialization the grant goes through InitSDK with code 1, which starts init if
     * needed and grants on completion. Afterwards it forces GDPR and grants immediately, on the
     * calling thread.
     */
    public void GrantConsent() {
        if (!isSDKInitialized) {
            InitSDK(null, 1);
        } else {
            GetPersonalInfoManager().forceGdprApplies();
            GetPersonalInfoManager().grantConsent();
        }
    }

    public void RevokeConsent() {
        // Mirrors GrantConsent with code -1, applying a revoke instead.
        if (!isSDKInitialized) {
            InitSDK(null, -1);
        } else {
            GetPersonalInfoManager().forceGdprApplies();
            GetPersonalInfoManager().revokeConsent();
        }
    }

    public int GetConsentState() {
        // Returns -1 before initialization and for any unmapped status. These codes differ from
        // InitSDK's: an explicit no is 2 here but -1 there.
        if (!isSDKInitialized) {
            return -1;
        }

        // MoPub consent states = [UNKNOWN, EXPLICIT_YES, EXPLICIT_NO, DNT, POTENTIAL_WHITELIST]
        switch (GetPersonalInfoManager().getPersonalInfoConsentStatus()){
            case UNKNOWN:
                return 0;
            case EXPLICIT_YES:
                return 1;
            case EXPLICIT_NO:
                return 2;
            case DNT:
                return 3;
            case POTENTIAL_WHITELIST:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * A tri-state result: 0 before initialization or when MoPub has not decided (null), 1 when
     * GDPR applies and -1 when it does not.
     */
    public int IsGDPRApplicable() {
        if (!isSDKInitialized) {
            return 0;
        }

        if (GetPersonalInfoManager().gdprApplies() == null) {
            return 0;
        } else if (GetPersonalInfoManager().gdprApplies()) {
            return 1;
        }

        return -1;
    }

    void ShowConsentDialog( ) {
        // Before initialization it goes through InitSDK with code 2, so the dialog is loaded and
        // shown after init completes. Afterwards it runs on the UI thread, showing the dialog if
        // ready or loading it first and showing it once loaded.
        if (!isSDKInitialized) {
            InitSDK(null, 2);
        } else {
            SparkActivity.thiz.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GetPersonalInfoManager().forceGdprApplies();
                    if (GetPersonalInfoManager().isConsentDialogReady()) {
                        GetPersonalInfoManager().showConsentDialog();
                    } else {
                        GetPersonalInfoManager().loadConsentDialog(new ConsentDialogListener() {
                            @Override
                            public void onConsentDialogLoaded() {
                                GetPersonalInfoManager().showConsentDialog();
                            }

                            @Override
                            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                                android.util.Log.i(SPARK_LOG_TAG, "Mopub Consent dialog failed to load. " + moPubErrorCode.toString());
                            }
                        });
                    }
                }
            });
        }
    }

    boolean ShouldShowConsentDialog() {
        // Returns false until initialization completes, so a false result does not mean consent is
        // settled.
        if (!isSDKInitialized) {
            return false;
        }

        return GetPersonalInfoManager().shouldShowConsentDialog();
    }
}

/*
 * Drives MoPubJava under Robolectric, with a shadow in place of each native callback that records
 * a short tag and its ad unit in the shared calls list. Each test calls the wrapper, runs the main
 * looper through idle(), and compares the drained list, so each assertion sees only the callbacks
 * fired since the previous drain. SDK status and consent are read through consent(), and the ad
 * and consent dialogs are answered through the latest AlertDialog.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;
import com.mopub.mobileads.MoPubRewardedVideos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoPubJavaTest.ShadowMoPubJava.class)
public class MoPubJavaTest {
    /**
     * Static because Robolectric creates the shadow objects itself and they hold no link to the
     * test instance; start() clears the list so no record carries over between tests.
     */
    static final List<String> calls = new ArrayList<>();

    @Implements(MoPubJava.class)
    public static class ShadowMoPubJava {
        /**
         * Each callback appends its tag and the unit, and string concatenation writes a null unit
         * as "null", as in "iLoad null".
         */
        @Implementation protected void OnInterstitialDidLoad(String u) { calls.add("iLoad " + u); }
        @Implementation protected void OnInterstitialDidFail(String u) { calls.add("iFail " + u); }
        @Implementation protected void OnInterstitialWillAppear(String u) { calls.add("iWillAppear " + u); }
        @Implementation protected void OnInterstitialDidAppear(String u) { calls.add("iAppear " + u); }
        @Implementation protected void OnInterstitialDidClick(String u) { calls.add("iClick " + u); }
        @Implementation protected void OnInterstitialWillDisappear(String u) { calls.add("iWillGo " + u); }
        @Implementation protected void OnInterstitialDidDisappear(String u) { calls.add("iGone " + u); }
        @Implementation protected void OnVideoAdDidLoad(String u) { calls.add("vLoad " + u); }
        @Implementation protected void OnVideoAdDidFail(String u) { calls.add("vFail " + u); }
        @Implementation protected void OnVideoAdWillAppear(String u) { calls.add("vWillAppear " + u); }
        @Implementation protected void OnVideoAdDidAppear(String u) { calls.add("vAppear " + u); }
        @Implementation protected void OnVideoAdDidFailToPlay(String u) { calls.add("vFailToPlay " + u); }
        @Implementation protected void OnVideoAdWillDisappear(String u) { calls.add("vWillGo " + u); }
        @Implementation protected void OnVideoAdDidDisappear(String u) { calls.add("vGone " + u); }
        @Implementation protected void OnVideoAdShouldReward(String label, int amount) { calls.add("reward " + label + " " + amount); }
    }

    private SparkActivity activity;

    @Before
    public void start() {
        calls.clear();
        activity = Robolectric.buildActivity(SparkActivity.class).setup().get();
    }

    /**
     * The copy is taken before clearing, because returning calls itself and then clearing it would
     * hand back an empty list.
     */
    private static List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>(calls);
        calls.clear();
        return seen;
    }

    private void offline() {
        // With no active network info, the tests expect a load to report failure and a show to
        // report failure to play.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the handler's posted work runs; its records stay in calls until the
     * next idle() returns them.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String consent(MoPubJava m) {
        // Joins status, consent state, IsGDPRApplicable and ShouldShowConsentDialog, e.g. "1 0 0
        // false" once init has completed.
        return m.InitSDKStatus() + " " + m.GetConsentState() + " " + m.IsGDPRApplicable() + " " + m.ShouldShowConsentDialog();
    }

    @Test
    public void sdkInitsWithEachConsentAndKeepsConsentBeforeAndAfterInit() {
        MoPubJava m = new MoPubJava();
        assertEquals("0 -1 0 false", consent(m));
        m.InitSDK("unit", 0);
        // InitSDK alone moves the status from 0 to 2, and it reaches 1 only after idle(), so init
        // finishes in posted work.
        assertEquals("2 -1 0 false", consent(m));
        idle();
        assertEquals("1 0 0 false", consent(m));
        m.ShowConsentDialog();
        idle();
        // While the consent dialog is showing, IsGDPRApplicable reads 1 and should-show reads
        // true; the negative button then sets consent to 2 and clears should-show.
        assertEquals("1 0 1 true", consent(m));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1 2 1 false", consent(m));
        m.GrantConsent();
        assertEquals(1, m.GetConsentState());
        m.RevokeConsent();
        assertEquals(2, m.GetConsentState());
        // Even on an initialized instance, a second InitSDK argument of 1 sets consent to 1.
        m.InitSDK(null, 1);
        assertEquals(1, m.GetConsentState());

        MoPubJava revoking = new MoPubJava();
        revoking.RevokeConsent();
        assertEquals(2, revoking.InitSDKStatus());
        idle();
        assertEquals("1 2 1 false", consent(revoking));
        MoPubJava granting = new MoPubJava();
        granting.GrantConsent();
        idle();
        assertEquals(1, granting.GetConsentState());
        MoPubJava asking = new MoPubJava();
        // A second argument of 2 makes init show the consent dialog once it completes.
        asking.InitSDK(null, 2);
        idle();
        assertTrue(dialog().isShowing());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, asking.GetConsentState());
    }

    @Test
    public void interstitialLoadsShowsWhenReadyAndReportsEachStep() {
        MoPubJava m = new MoPubJava();
        m.InitMoPubInterstitial("unit-a");
        m.InitMoPubInterstitial(null);
        m.ShowMoPubInterstitial(null);
        assertEquals(List.of(), idle());
        m.LoadMoPubInterstitial(null);
        assertEquals(List.of("iLoad null"), idle());
        m.ShowMoPubInterstitial(null);
        assertEquals(List.of("iWillAppear null", "iAppear null"), idle());
        // The positive button on the ad dialog counts as a click and closes the ad, giving click,
        // will-disappear and gone in that order.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("iClick null", "iWillGo null", "iGone null"), idle());
        m.LoadMoPubInterstitial("unit-a");
        // A show issued right after load, before the looper runs, is not served: only the load is
        // reported, and the next show succeeds.
        m.ShowMoPubInterstitial("unit-a");
        assertEquals(List.of("iLoad unit-a"), idle());
        m.ShowMoPubInterstitial("unit-a");
        assertEquals(List.of("iWillAppear unit-a", "iAppear unit-a"), idle());
        offline();
        m.LoadMoPubInterstitial(null);
        assertEquals(List.of("iFail null"), idle());
        // OnDestroyFromNative closes the ad dialog that is still open and fires no disappear
        // callback.
        m.OnDestroyFromNative();
        assertEquals(List.of(), idle());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rewardedVideoLoadsWhatTheServerOffersAndRewardsPlayingToTheEnd() {
        MoPubJava m = new MoPubJava();
        m.InitSDK(null, 0);
        m.InitMoPubRewardedVideo(null);
        // Before the server offers anything, the rewarded load fails.
        m.LoadMoPubRewardedVideo(null);
        assertEquals(List.of("vFail null"), idle());
        m.ShowMoPubRewardedVideo(null);
        assertEquals(List.of(), idle());
        // The offer is registered under this unit id while the wrapper is called with null, and
        // the next load then succeeds.
        MoPubRewardedVideos.adServerOffers("rewarded-video-unit-id", "gems", 5);
        m.LoadMoPubRewardedVideo(null);
        assertEquals(List.of("vLoad null"), idle());
        m.ShowMoPubRewardedVideo(null);
        assertEquals(List.of("vWillAppear null", "vAppear null"), idle());
        // Advancing one minute lets the video run to its end, so closing it reports the reward
        // before the disappear callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("reward gems 5", "vWillGo null", "vGone null"), idle());
        m.LoadMoPubRewardedVideo(null);
        idle();
        offline();
        // A loaded video shown while offline reports failure to play and nothing else.
        m.ShowMoPubRewardedVideo(null);
        assertEquals(List.of("vFailToPlay null"), idle());
    }
}

/*
 * Drives HHWTool's static helpers from one Robolectric test against a plain Activity and checks
 * what each call leaves behind: the intents it started, the answers it gave, the processes it
 * killed and the dialog it showed. Each started intent is read back from the activity's shadow
 * right after its call. The rating popup is requested from a worker thread and only appears once
 * the main looper is idled. Its three buttons are then clicked, and their callbacks are recorded
 * in order.
 */
package com.calvodor.hhwtoolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HHWToolTest {
    /**
     * Base address of the store's subscription page. Given a product id,
     * openPlayStoreSubscriptions appends "?sku=<id>&package=<package>" to it.
     */
    static final String SUBS = "https://play.google.com/store/account/subscriptions";

    @Test
    public void toolsOpenScreensAnswerQueriesAndRatingPopupCallsBack() throws Exception {
        // Built through setup, so the activity is created, started and resumed. Its package name
        // is the one that every expected address and permission check below uses.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String pkg = activity.getPackageName();

        // GoToSetting should start the app-details settings screen for this package, with data
        // "package:" followed by the package name.
        HHWTool.GoToSetting(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + pkg, settings.getDataString());

        // A null product id opens the bare page; "gold" gives a VIEW intent on SUBS +
        // "?sku=gold&package=" + package.
        HHWTool.openPlayStoreSubscriptions(activity, null);
        assertEquals(SUBS, shadowOf(activity).getNextStartedActivity().getDataString());
        HHWTool.openPlayStoreSubscriptions(activity, "gold");
        Intent sku = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sku.getAction());
        assertEquals(SUBS + "?sku=gold&package=" + pkg, sku.getDataString());

        String perm = "android.permission.CAMERA";
        // The rationale answer stays false until the shadow package manager is told otherwise for
        // that permission, so the helper's answer follows the package manager's.
        assertFalse(HHWTool.ShouldShowRequestPermissionRationale(activity, perm));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        assertTrue(HHWTool.ShouldShowRequestPermissionRationale(activity, perm));

        // The manifest grants what restartPackage needs.
        assertEquals(0, activity.getPackageManager().checkPermission("android.permission.KILL_BACKGROUND_PROCESSES", pkg));
        // RestartApp is checked for three effects: it asks ActivityManager to kill this package's
        // background processes, it starts SparkActivity with FLAG_ACTIVITY_CLEAR_TASK set, and it
        // kills the current process, which ShadowProcess records.
        HHWTool.RestartApp(activity);
        assertEquals(pkg, shadowOf(activity.getSystemService(ActivityManager.class)).getBackgroundPackage());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.calranor.horsehaven.adventures.SparkActivity", restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Language and country come from the default locale: CANADA_FRENCH gives "fr" and "CA".
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("fr", HHWTool.GetLanguage(activity));
        assertEquals("CA", HHWTool.GetCountry(activity));

        List<String> clicks = new ArrayList<>();
        // The popup takes its activity from UnityPlayer.currentActivity. That is why the dialog's
        // base context is expected to be this activity.
        UnityPlayer.currentActivity = activity;
        // Unity calls from its own thread.
        Executors.newSingleThreadExecutor().submit(() -> HHWTool.ShowRatingPopup("Rate us", "Like it?", "Yes", "No", "Later", new NativeDialogueCallback() {
            public void onClickPositive() { clicks.add("positive"); }
            public void onClickNeutral() { clicks.add("neutral"); }
            public void onClickNegative() { clicks.add("negative"); }
        })).get();
        // The get() above only waits for the request to be made on the worker thread. The dialog
        // appears once the main looper runs the work posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Like it?", shadowOf(dialog).getMessage());
        assertEquals(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // Negative, neutral, then positive are clicked, with an idle after each. The callbacks
        // must arrive in exactly that order, and the dialog must end up dismissed.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("negative", "neutral", "positive"), clicks);
        assertFalse(dialog.isShowing());
    }
}

/*
 * Prints to standard output what Unity would see instead of asserting it. First come HHWTool's
 * language and country, then the store subscription address, then a rating popup whose positive
 * button is clicked. Last comes a cross-promotion page where a market link is tapped. A
 * Robolectric activity stands in as Unity's current activity, and CrossPromotionTest.unity
 * supplies the plugin. Each message logged under "UnityPlayer" is printed at the end.
 */
package com.calranor.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvodor.hhwtoolt.HHWTool;
import com.calvodor.hhwtoolt.NativeDialogueCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part for the Unity-build classes (not part of the default test run):
 * mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        System.out.println("GetLanguage: " + HHWTool.GetLanguage(unity) + ", GetCountry: " + HHWTool.GetCountry(unity));
        HHWTool.openPlayStoreSubscriptions(unity, "gold");
        // The started intent's data string is the address that the subscriptions call opens.
        System.out.println("openPlayStoreSubscriptions opens: " + shadowOf(unity).getNextStartedActivity().getDataString());
        HHWTool.ShowRatingPopup("Rate us", "Do you like the game?", "Yes", "No", "Later", new NativeDialogueCallback() {
            public void onClickPositive() { System.out.println("rating popup: positive"); }
            public void onClickNeutral() { System.out.println("rating popup: neutral"); }
            public void onClickNegative() { System.out.println("rating popup: negative"); }
        });
        // The click is followed by an idle of the main looper, so work the click posts there runs
        // before the test moves on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CWebviewWrapper wrapper = new CWebviewWrapper();
        // Passing false makes the page background white rather than transparent.
        wrapper.Init(CrossPromotionTest.unity(unity), false, "Unity");
        wrapper.registerURLScheme("exit");
        wrapper.registerURLScheme("market");
        wrapper.EvaluateJS("document.title = 'promo';");
        wrapper.LoadHTML("<a href='market://details?id=game'>Get it</a>", "http://127.0.0.1/");
        Intent started = shadowOf(unity).getNextStartedActivityForResult().intent;
        System.out.println("LoadHTML starts " + started.getComponent().getClassName());

        // Android starts the activity, the web view shows the page and the player taps the link.
        CWebviewActivity page = Robolectric.buildActivity(CWebviewActivity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/");
        System.out.println("first load runs: " + shadowOf(web).getLastEvaluatedJavascript());
        // market is a registered scheme, so the tap is caught and not loaded; the result shows up
        // among the UnityPlayer messages printed below.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=game");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            System.out.println("UnitySendMessage: " + item.msg);
        System.out.println("web view activity finishing: " + page.isFinishing());
    }
}

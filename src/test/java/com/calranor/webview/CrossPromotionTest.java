/*
 * Runs Robolectric tests of CWebviewWrapper and CWebviewActivity from both sides. A plain host
 * activity stands in for Unity: results reach it as messages logged under the "UnityPlayer" tag.
 * The test stands in for the web view by calling its WebViewClient directly. setUp initialises the
 * wrapper and registers its schemes. open loads a page and builds the activity the wrapper
 * started. loaded fakes a finished page, and result decodes the last message sent to CallFromJS.
 * The tests cover a whole session ending in an error, deferred scripts, exit, market and file
 * links, back navigation, load errors and Destroy.
 */
package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Executors;

/** Unity's part: the plugin handed to CWebviewWrapper; the web view's part: driving the WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    Activity host;
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh wrapper.
     */
    final CWebviewWrapper wrapper = new CWebviewWrapper();
    CWebviewActivity page;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity's current activity points at the host before Init runs.
        UnityPlayer.currentActivity = host;
        wrapper.Init(unity(host), true, "Unity");
        for (String scheme : List.of("ubijs", "exit", "file", "back", "ints", "market"))
            wrapper.registerURLScheme(scheme);
    }

    /** Unity's plugin: the game object "CrossPromo" on host. */
    static CWebViewPluginInterface unity(Activity host) {
        // The call methods do nothing: the tests read what the wrapper sends from the log instead.
        return new CWebViewPluginInterface() {
            public Activity getActivity() { return host; }
            public void SetKeyboardVisible(boolean visible) { }
            public void call(String message) { }
            public void call(String method, String message) { }
            public String getInterfaceName() { return "CrossPromo"; }
        };
    }

    void open(String url, String html) {
        if (html == null) wrapper.LoadURL(url); else wrapper.LoadHTML(html, url);
        // Each recorded start can be taken only once, so every open needs exactly one load before
        // it; without that the result is null and the next step throws.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();
        // The web view is taken as the first child of the activity's content view.
        web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    void loaded(String url) {
        // The history entry makes the shadow's history grow the way a real load would, before the
        // client hears that the page finished.
        shadowOf(web).pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }

    String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

    static String ubijs(char step, String json) throws Exception {
        return "ubijs://" + step + URLEncoder.encode(json, "utf-8");
    }

    /** The result JSON the last session sent to CallFromJS of the game object. */
    static String result() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        // Only the latest UnityPlayer message counts, so the session's result must be the last
        // message sent.
        String msg = logs.get(logs.size() - 1).msg;
        String prefix = "CrossPromo.CallFromJS(result://";
        assertTrue(msg, msg.startsWith(prefix));
        return URLDecoder.decode(msg.substring(prefix.length(), msg.length() - 1), "utf-8");
    }

    @Test
    public void promotionPageRunsScriptsReachesDisplayStepAndEndsWithError() throws Exception {
        // The margins are fractions of the screen: 0.1 of the width goes to the left and 0.5 of
        // the height to the bottom, so a 480-pixel-wide screen gets a 48-pixel left margin.
        wrapper.SetMarginsInPercent(0.1f, 0, 0, 0.5f);
        wrapper.EvaluateJS("init();");
        open("http://127.0.0.1/promo/", "<p>promo</p>");
        DisplayMetrics dm = host.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(Math.round(0.1f * dm.widthPixels), lp.leftMargin);
        assertEquals(Math.round(0.5f * dm.heightPixels), lp.bottomMargin);
        assertEquals("<p>promo</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertEquals(View.VISIBLE, web.getVisibility());

        loaded("http://127.0.0.1/promo/");
        assertEquals("init();", js());
        // True means the ubijs link is caught instead of loaded; the info step then makes the
        // wrapper ask the page for display().
        assertTrue(client.shouldOverrideUrlLoading(web, ubijs('i', "{\"isThereContentToDisplay\":true,\"promotionID\":\"p1\",\"cpedata\":{\"a\":1}}")));
        assertEquals("window.location = 'ubijs://d' + encodeURIComponent(display());", js());
        loaded("http://127.0.0.1/promo/more");
        assertTrue(js().contains("href='back://'"));
        assertFalse(page.isFinishing());

        client.shouldOverrideUrlLoading(web, ubijs('d', "{\"displaying\":false,\"cpedata\":{\"a\":1}}"));
        // A display answer of false ends the session. The result keeps the info fields and cpedata
        // and adds an error; the activity finishes and the web view is detached.
        assertEquals("{\"isThereContentToDisplay\":true,\"promotionID\":\"p1\",\"error\":\"Do not display the promotion\",\"cpedata\":{\"a\":1}}", result());
        assertTrue(page.isFinishing());
        assertNull(web.getParent());
    }

    @Test
    public void firstLoadRunsDeferredScriptWhoseAnswersLeadToDisplay() throws Exception {
        wrapper.EvaluateJS("init();");
        wrapper.EvaluateJSWithUnityCallback("old()", "Other", "CallOnLoaded", "ubijs://o");
        wrapper.EvaluateJSWithUnityCallback("check()", "Other", "CallFromJS", "ubijs://i");
        open("http://127.0.0.1/promo/", null);
        assertEquals("http://127.0.0.1/promo/", shadowOf(web).getLastLoadedUrl());
        loaded("http://127.0.0.1/promo/");
        assertEquals("check()", js());
        String info = URLEncoder.encode("{\"isThereContentToDisplay\":true,\"promotionID\":\"p2\",\"cpedata\":{}}", "utf-8");
        // evaluateJavascript hands back a JSON value, here a quoted string holding URL-encoded
        // JSON.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + info + "\"");
        assertEquals("encodeURIComponent(display());", js());
        String shown = URLEncoder.encode("{\"displaying\":true,\"cpedata\":{}}", "utf-8");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + shown + "\"");
        assertFalse(page.isFinishing());
        // A null answer ends the session with an error whose text starts with "Value null".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(result().startsWith("{\"isThereContentToDisplay\":true,\"promotionID\":\"p2\",\"error\":\"Value null"));
    }

    @Test
    public void linksBackAndLoadErrorsEndOrSteerTheSession() throws Exception {
        open("http://127.0.0.1/a", null);
        assertTrue(client.shouldOverrideUrlLoading(web, "exit://"));
        // Without an info step, promotionID is the text "null" and cpedata is JSON null.
        assertEquals("{\"isThereContentToDisplay\":false,\"promotionID\":\"null\",\"cpedata\":null}", result());
        assertTrue(page.isFinishing());

        open("http://127.0.0.1/a", null);
        // False lets an ordinary http link load in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/b"));
        client.shouldOverrideUrlLoading(web, "market://details?id=x");
        assertEquals("{\"isThereContentToDisplay\":false,\"promotionID\":\"null\",\"urlToOpen\":\"market://details?id=x\",\"cpedata\":null}", result());
        assertTrue(page.isFinishing());

        open("http://127.0.0.1/a", null);
        Object bridge = shadowOf(web).getJavascriptInterface("Unity");
        Executors.newSingleThreadExecutor().submit(() -> bridge.getClass().getMethod("call", String.class).invoke(bridge, "file:///x")).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"isThereContentToDisplay\":false,\"promotionID\":\"null\",\"cpedata\":null}", result());
        assertTrue(page.isFinishing());

        open("http://127.0.0.1/a", null);
        loaded("http://127.0.0.1/a");
        client.shouldOverrideUrlLoading(web, "ints://example.test/points");
        assertEquals("https://example.test/points", shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.WHITE, shadowOf(web).getBackgroundColor());
        loaded("https://example.test/points");
        client.shouldOverrideUrlLoading(web, "back://");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Coming back to the first page does not end the session; the system back press does.
        client.onPageFinished(web, "http://127.0.0.1/a");
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertEquals("{\"isThereContentToDisplay\":false,\"promotionID\":\"null\",\"cpedata\":null}", result());
        assertTrue(page.isFinishing());

        open("http://127.0.0.1/a", null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/a");
        // Load errors carry a "(webview) " prefix, and ERROR_HOST_LOOKUP shows as -2.
        assertTrue(result().contains("\"error\":\"(webview) -2 no host http://127.0.0.1/a\""));
    }

    @Implements(Activity.class)
    public static class ShadowHostActivity extends ShadowActivity {
        /**
         * A static field, reset to -1 only when the class loads, so it holds the request code of
         * the last finishActivity call in the run.
         */
        static int finishedRequest = -1;
        @Implementation protected void finishActivity(int requestCode) { finishedRequest = requestCode; }
    }

    @Test
    @Config(shadows = ShadowHostActivity.class)
    public void destroyFinishesTheActivityItStarted() {
        wrapper.LoadURL("http://127.0.0.1/a");
        // The request code of the started activity must be the one that Destroy passes to
        // finishActivity.
        int started = shadowOf(host).getNextStartedActivityForResult().requestCode;
        wrapper.Destroy();
        assertEquals(started, ShadowHostActivity.finishedRequest);
    }
}

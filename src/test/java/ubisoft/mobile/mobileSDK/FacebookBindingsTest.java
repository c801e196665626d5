/*
 * Checks FacebookBindings' login, auto-connect, logout, Graph requests and event logging under
 * Robolectric, with a shadow in place of its four native callbacks so each one writes a line to
 * calls. start() resets the token and dialog statics before building an activity. authorize() runs
 * the blocking login call on its own thread and answers, from the test thread, the login screen it
 * starts. Graph answers arrive off the test thread, so those tests wait on the list's size, and
 * event logging is checked through the AppEventsLogger log tag.
 */
package ubisoft.mobile.mobileSDK;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookBindingsTest.ShadowFacebookBindings.class)
public class FacebookBindingsTest {
    /**
     * Copy-on-write because lines are added from other threads while the test thread reads the
     * list.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    SparkActivity activity;

    @Implements(FacebookBindings.class)
    public static class ShadowFacebookBindings {
        /**
         * Lines read like "success tok1 false": the result, then the token, then the auto flag.
         */
        @Implementation protected static void FacebookCallback(String result, String token, boolean auto) { calls.add(result + " " + token + " " + auto); }
        @Implementation protected static void GraphAPICallback(boolean success, String json, byte id) { calls.add(id + " " + success + " " + json); }
        @Implementation protected static void FacebookRequestDialogCallback(int type, String postId) { calls.add("share " + type + " " + postId); }
        @Implementation protected static void FacebookInviteCallback(int type, String requestId, Vector<String> ids) { calls.add("invite " + type + " " + requestId); }
    }

    /** A fresh app: the dialogs are built again on its activity. */
    public static SparkActivity start() {
        calls.clear();
        // The token and dialogs are static and would otherwise carry over from an earlier test.
        AccessToken.setCurrentAccessToken(null);
        FacebookBindings.s_ShareDialog = null;
        FacebookBindings.s_RequestDialog = null;
        FacebookBindings.s_AppInviteDialog = null;
        return Robolectric.buildActivity(SparkActivity.class).setup().get();
    }

    @Before
    public void setUp() {
        activity = start();
    }

    /** Runs FacebookAuthorize on the engine's thread and answers the login screen it starts. */
    Intent authorize(String permissions, boolean read, int resultCode, Intent answer) throws Exception {
        Thread engine = new Thread(() -> FacebookBindings.FacebookAuthorize(permissions, read));
        engine.setDaemon(true);
        engine.start();
        while (engine.isAlive() && engine.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, resultCode, answer);
        // The join is bounded so a call that never returns cannot hang the test, and the thread is
        // a daemon for the same reason.
        engine.join(5000);
        return login;
    }

    static Intent token(String token, long expiresIn) {
        return new Intent().putExtra("access_token", token).putExtra("expires_in", expiresIn);
    }

    @Test
    public void authorizeReportsTheTokenOnSuccessAndFailOtherwise() throws Exception {
        // The permission string is split on commas and trimmed, and read permissions set publish
        // to false.
        Intent login = authorize("email , public_profile", true, RESULT_OK, token("tok1", 3600));
        assertEquals(List.of("email", "public_profile"), login.getStringArrayListExtra("permissions"));
        assertFalse(login.getBooleanExtra("publish", true));
        assertTrue(authorize("publish_actions", false, RESULT_CANCELED, null).getBooleanExtra("publish", false));
        // An OK result that carries an error extra still reports fail.
        authorize("email", true, RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals(List.of("success tok1 false", "fail null false", "fail null false"), calls);

        Field context = FacebookSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // Clearing FacebookSdk's private applicationContext makes authorize report fail at once
        // without starting a login screen.
        context.set(null, null);
        FacebookBindings.FacebookAuthorize("email", true);
        assertEquals("fail null false", calls.get(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A result that reaches a process whose SDK is not yet initialized goes nowhere.
        FacebookBindings.s_callbackMng = null;
        // With the callback manager null, passing a result to the activity must not throw.
        shadowOf(activity).callOnActivityResult(1, RESULT_OK, null);
    }

    @Test
    public void autoConnectRefreshesTheCurrentTokenAndLogoutDropsIt() throws Exception {
        // With no token, auto-connect reports fail with auto set to true.
        FacebookBindings.FacebookAutoConnect();
        authorize("email,user_friends", true, RESULT_OK, token("tok2", 3600)
                .putStringArrayListExtra("permissions", new ArrayList<>(List.of("email")))
                .putStringArrayListExtra("declined_permissions", new ArrayList<>(List.of("user_friends"))));
        // Only the granted permission is kept, and the declined one is dropped.
        assertEquals(List.of("email"), FacebookBindings.GetUserPermissions());
        FacebookBindings.FacebookAutoConnect();
        shadowOf(Looper.getMainLooper()).idle();
        FacebookBindings.FacebookLogout();
        assertNull(FacebookBindings.GetUserPermissions());

        // A token that expired at time 0 is cleared by auto-connect, which then reports fail.
        AccessToken.setCurrentAccessToken(new AccessToken("old", null, null, new Date(0)));
        FacebookBindings.FacebookAutoConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(List.of("fail null true", "success tok2 false", "success tok2 true", "fail null true"), calls);
    }

    static void waitForCalls(int n) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s, returns early once n lines exist, and does
        // not fail by itself.
        for (int i = 0; i < 500 && calls.size() < n; i++) Thread.sleep(10);
    }

    @Test
    public void graphRequestsAnswerThroughGraphApiCallback() throws Exception {
        // Without a token, the request reports failure with a null body.
        FacebookBindings.GraphAPIRequest("me", new Bundle(), null, "GET", (byte) 1);
        waitForCalls(1);
        // An expiry at Long.MAX_VALUE keeps this token valid for the rest of the test.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", null, null, new Date(Long.MAX_VALUE)));
        Bundle fields = new Bundle();
        fields.putString("fields", "name");
        FacebookBindings.GraphAPIRequest("me", fields, null, "GET", (byte) 2);
        waitForCalls(2);
        FacebookBindings.GraphAPIRequest("scores", new Bundle(), null, "DELETE", (byte) 3);
        waitForCalls(3);
        Bundle object = new Bundle();
        object.putString("facebookObjectType", "horse");
        object.putString("title", "Star");
        object.putInt("age", 4);
        // Method "put" goes out as POST, and the object's type value "horse" becomes a parameter
        // holding the object's other fields as JSON; the int age appears in neither.
        FacebookBindings.GraphAPIRequest("objects", new Bundle(), object, "put", (byte) 4);
        waitForCalls(4);
        assertEquals(List.of("1 false null",
                "2 true {\"path\":\"me\",\"method\":\"GET\",\"parameters\":{\"fields\":\"name\"},\"object\":{}}",
                "3 true {\"path\":\"scores\",\"method\":\"DELETE\",\"parameters\":{},\"object\":{}}",
                "4 true {\"path\":\"objects\",\"method\":\"POST\",\"parameters\":{\"horse\":\"{\\\"title\\\":\\\"Star\\\"}\"},\"object\":{\"title\":\"Star\"}}"), calls);
    }

    @Test
    public void trackedEventsAreLoggedOnceWithTheirParameters() {
        FacebookBindings.addEventIntParam("FB_EVENT_ACHIEVED_LEVEL", "FB_PARAM_LEVEL", 3);
        FacebookBindings.trackEvent("FB_EVENT_ACHIEVED_LEVEL", "app1");
        // The repeat logs no bundle, so added parameters are used by only one logged event.
        FacebookBindings.trackEvent("FB_EVENT_ACHIEVED_LEVEL", "app1");
        FacebookBindings.addEventStringParam("FB_EVENT_RATED", "stars", "five");
        FacebookBindings.trackEventWithValue("FB_EVENT_RATED", 4f, "app1");
        FacebookBindings.trackEventWithValue("custom_event", 1f, "app1");
        FacebookBindings.addEventStringParam("FB_EVENT_PURCHASED", "FB_PARAM_CURRENCY", "EUR");
        // The later "none" does not replace EUR as the currency.
        FacebookBindings.addEventStringParam("FB_EVENT_PURCHASED", "FB_PARAM_CURRENCY", "none");
        FacebookBindings.addEventIntParam("FB_EVENT_PURCHASED", "n", 1);
        FacebookBindings.trackEventWithValue("FB_EVENT_PURCHASED", 4.99f, "app1");
        // The purchase repeats with value 0.0 and without n, but keeps EUR.
        FacebookBindings.trackEvent("FB_EVENT_PURCHASED", "app1");
        // This event is logged as activateApp with the package name rather than as a named event.
        FacebookBindings.trackEvent("FB_EVENT_ACTIVATED_APP", "app1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app1 fb_mobile_level_achieved Bundle[{fb_level=3}]", "app1 fb_mobile_level_achieved",
                "app1 fb_mobile_rate 4.0 Bundle[{stars=five}]", "app1 custom_event 1.0", "app1 purchase 4.99 EUR Bundle[{n=1}]", "app1 purchase 0.0 EUR",
                "activateApp " + activity.getPackageName()),
                ShadowLog.getLogsForTag("AppEventsLogger").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}

/*
 * Starts the activity with a view intent and extras and checks what DeviceJava reports from it. It
 * also checks that lifecycle steps and activity results reach MSDKJava's callbacks, replaced here
 * by a shadow that records each one, only while the SDK is initialized.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.ShadowMSDKJava.class)
public class StartTest {
    static final List<String> calls = new ArrayList<>();

    @Implements(MSDKJava.class)
    public static class ShadowMSDKJava {
        @Implementation protected void msdk_start_callback() { calls.add("start"); }
        @Implementation protected void msdk_stop_callback() { calls.add("stop"); }
        @Implementation protected void msdk_restart_callback() { calls.add("restart"); }
        @Implementation protected void msdk_result(int a, int b, Intent data) { calls.add("result " + a + " " + b); }
    }

    @After
    public void tearDown() {
        // The SDK is uninitialized after each test so the next test starts without it attached.
        MSDKJava.UnInitMobileSDK();
        calls.clear();
    }

    @Test
    public void startsShowingMainLayoutAndForwardsLifecycleToConsumers() {
        MSDKJava.InitMobileSDK();
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level3")).putExtra("server", "dev").putExtra("build", 42);
        ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class, start).setup();
        SparkActivity activity = controller.get();

        // setup() has set the static thiz to this activity and placed one main view in the content
        // frame.
        assertEquals(activity, SparkActivity.thiz);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // GetOpenURL hands out the URL once; the second read returns an empty string.
        assertEquals("game://open/level3", DeviceJava.GetOpenURL());
        assertEquals("", DeviceJava.GetOpenURL());
        assertEquals("dev", DeviceJava.GetPlatformArg("server"));
        // The int extra 42 is returned as the string "42".
        assertEquals("42", DeviceJava.GetPlatformArg("build"));

        // Setup's start plus stop, restart and start are recorded; pause and resume have no
        // callback here.
        controller.pause().stop().restart().resume();
        Intent asked = new Intent("pick");
        activity.startActivityForResult(asked, 7);
        // The result carries request code 7 and result code 1.
        shadowOf(activity).receiveResult(asked, 1, null);
        assertEquals(List.of("start", "stop", "restart", "start", "result 7 1"), calls);

        // A new intent replaces the open URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/shop")));
        assertEquals("game://open/shop", DeviceJava.GetOpenURL());

        MSDKJava.UnInitMobileSDK();
        controller.pause().stop();
        // After UnInitMobileSDK, further lifecycle steps add nothing, so the count stays at 5.
        assertEquals(5, calls.size());
    }
}

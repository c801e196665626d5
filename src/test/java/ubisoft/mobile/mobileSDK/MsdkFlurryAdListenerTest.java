/*
 * Checks two things. First, displayFlurryAd called off the main thread attaches the ad view only
 * once the main looper runs. Second, the listener registered with FlurryAds turns each ad event
 * into one engine callback. ShadowListener records those callbacks as strings in calls, so a
 * single assertion covers both their order and their arguments.
 */
package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.calranor.horsehaven.adventures.SparkActivity;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsdkFlurryAdListenerTest.ShadowListener.class)
public class MsdkFlurryAdListenerTest {
    static final List<String> calls = new ArrayList<>();

    @Implements(MsdkFlurryAdListener.class)
    public static class ShadowListener {
        @Implementation protected void AndroidFlurryCallback(String adSpace, int received) { calls.add("ad " + adSpace + " " + received); }
        @Implementation protected void AndroidFlurryEventCallback(int event, String adSpace) { calls.add("event " + event + " " + adSpace); }
    }

    @Test
    public void showsAdOnMainThreadAndHandsAdEventsToEngine() throws Exception {
        SparkActivity activity = Robolectric.buildActivity(SparkActivity.class).setup().get();
        FrameLayout banner = new FrameLayout(activity);
        // A separate thread plays the engine. After join the call has returned, yet the banner is
        // still empty because the view is posted to the main looper.
        Thread engine = new Thread(() -> MsdkFlurryAdListener.displayFlurryAd("shop_banner", banner));
        engine.start();
        engine.join();
        assertEquals(0, banner.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The attached child is tagged with the ad space name.
        assertEquals("shop_banner", banner.getChildAt(0).getTag());

        FlurryAdListener flurry = FlurryAds.getAdListener();
        flurry.spaceDidReceiveAd("shop_banner");
        flurry.spaceDidFailToReceiveAd("intro");
        flurry.onAdClicked("a");
        flurry.onAdClosed("b");
        flurry.onAdOpened("c");
        // A received ad reports 1 and a failed one reports 0. Clicked, closed and opened report
        // events 0, 1 and 2 for their ad spaces.
        assertEquals(List.of("ad shop_banner 1", "ad intro 0", "event 0 a", "event 1 b", "event 2 c"), calls);
    }
}

/*
 * Checks HasOfferJava's init and event calls by reading back the tracker answers logged under the
 * "Spark2" tag. A shadow replaces the static onInitFinish, so the test counts init completions
 * instead of running that method. answers() runs pending main-thread work and parses every logged
 * success into JSON in log order. The indices therefore follow the order of calls: two sessions,
 * then two events.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HasOfferJavaTest.ShadowHasOfferJava.class)
public class HasOfferJavaTest {
    /**
     * Static so the shadow's static method can reach it. It is reset before use because it
     * persists across tests.
     */
    static int initFinished;

    @Implements(HasOfferJava.class)
    public static class ShadowHasOfferJava {
        @Implementation protected static void onInitFinish() { initFinished++; }
    }

    /** What the tracker answered, as HasOffersMATResponse logged it. */
    private static List<JSONObject> answers() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Spark2")) {
            // 27 is the length of the "[HasOffers][Java] Success: " prefix; the rest of the
            // message is the answer's JSON.
            if (item.msg.startsWith("[HasOffers][Java] Success: ")) out.add(new JSONObject(item.msg.substring(27)));
        }
        return out;
    }

    @Test
    public void initTakesKeysOrBothBundledOnesAndEventsCarryItemsRevenueAndIds() throws Exception {
        Robolectric.buildActivity(SparkActivity.class).setup();
        initFinished = 0;
        HasOfferJava.InitHasOffers("adv", "conv");
        // An empty conversion key makes init fall back to both bundled keys, not only the missing
        // one, as the second session shows.
        HasOfferJava.InitHasOffers("adv", "");
        assertEquals(2, initFinished);
        List<String> keys = new ArrayList<>();
        for (JSONObject a : answers()) keys.add(a.getString("action") + " " + a.getString("advertiser_id") + " " + a.getString("conversion_key"));
        assertEquals(List.of("session adv conv", "session advertiser-key conversion-key"), keys);

        // Null attributes are left out of the item, and its revenue of 1.0 serialises as 1.
        HasOfferJava.HasOffersCreateEventItem("gems", 0.5f, 2, 1.0f, "a1", null, null, null, "a5");
        // The item created above is sent with this event, and the null Facebook id is left out.
        HasOfferJava.HasOffersCreateEvent("purchase", "u1", null, "tw", null, 1.5f, 2.5f, "order-7", 2.25f, "EUR");
        HasOfferJava.HasOffersCreateEvent("open", null, null, null, null, 0f, 0f, null, 0f, null);
        List<JSONObject> all = answers();
        JSONObject e = all.get(2), item = e.getJSONArray("items").getJSONObject(0);
        assertEquals("conversion purchase 2.25 EUR order-7 u1 tw 1.5 2.5", String.join(" ", e.getString("action"), e.getString("event"),
                e.getString("revenue"), e.getString("currency_code"), e.getString("advertiser_ref_id"), e.getString("user_id"),
                e.getString("twitter_user_id"), e.getString("latitude"), e.getString("longitude")));
        assertFalse(e.has("facebook_user_id"));
        assertEquals("{\"item\":\"gems\",\"quantity\":2,\"unit_price\":0.5,\"revenue\":1,\"attribute_sub1\":\"a1\",\"attribute_sub5\":\"a5\"}", item.toString());
        // Null currency and ref id go out empty; the ids stay known, the items went with the first event.
        JSONObject next = all.get(3);
        // Currency and ref id are joined with no space between them, so their two empty values
        // show up as the double space. The items count is 0.
        assertEquals("open  u1 0", next.getString("event") + " " + next.getString("currency_code") + next.getString("advertiser_ref_id")
                + " " + next.getString("user_id") + " " + next.getJSONArray("items").length());
    }
}

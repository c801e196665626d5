package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerJavaTest {
    @Test
    public void conversionDataOrItsErrorArrivesAndEventsGoOutWithAdditionalDataUnlessOptedOut() throws Exception {
        SparkActivity activity = Robolectric.buildActivity(SparkActivity.class).setup().get();
        AppsFlyerJava.conversionData = null;
        AppsFlyerJava.InitAppsFlyer();
        assertNull(AppsFlyerJava.getConversionData());
        shadowOf(Looper.getMainLooper()).idle();
        long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        Map<String, String> data = AppsFlyerJava.getConversionData();
        assertEquals("Organic " + installed, data.get("af_status") + " " + data.get("install_time"));

        HashMap<String, Object> custom = new HashMap<>();
        custom.put("level", 3);
        AppsFlyerJava.setAdditionalData(custom);
        AppsFlyerJava.trackEvent("purchase", Map.of("price", 2));
        AppsFlyerJava.OptOut(true);
        AppsFlyerJava.trackEvent("dropped", Map.of());
        AppsFlyerJava.OptOut(false);
        AppsFlyerJava.trackEvent("again", Map.of());
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            if (!item.msg.startsWith("event sent: ")) continue;
            JSONObject e = new JSONObject(item.msg.substring(12));
            sent.add(e.getString("eventName") + " " + e.getJSONObject("eventValue") + " " + e.getJSONObject("customData") + " " + e.has("android_id"));
        }
        assertEquals(List.of("purchase {\"price\":2} {\"level\":3} false", "again {} {\"level\":3} false"), sent);

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppsFlyerJava.InitAppsFlyer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("__ERROR__", "no network connection"), AppsFlyerJava.getConversionData());
    }
}

/*
 * Checks that AppsFlyerJava.InitAppsFlyer delivers its conversion result asynchronously into the
 * static conversionData. The field is cleared first and is still null straight after the call; it
 * is filled once the main looper runs. A second run with no active network must replace the result
 * with a one-entry error map.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerJavaTest {
    @Test
    public void conversionDataOrItsErrorArrives() {
        SparkActivity activity = Robolectric.buildActivity(SparkActivity.class).setup().get();
        // Cleared so that the null read which follows can only mean the result has not arrived
        // yet, not a value left over from another test.
        AppsFlyerJava.conversionData = null;
        AppsFlyerJava.InitAppsFlyer();
        assertNull(AppsFlyerJava.getConversionData());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppsFlyerJava.getConversionData().get("af_status"));

        // A null active network is how the shadow connectivity manager reports that there is no
        // connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppsFlyerJava.InitAppsFlyer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("__ERROR__", "no network connection"), AppsFlyerJava.getConversionData());
    }
}

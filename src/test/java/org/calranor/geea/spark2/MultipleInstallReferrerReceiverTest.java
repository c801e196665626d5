/*
 * Checks that the install-referrer broadcast is passed to each receiver class named in
 * MultipleInstallReferrerReceiver's meta-data, and that the tracker's conversion data then carries
 * the referrer.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MultipleInstallReferrerReceiverTest {
    /**
     * Static because the system creates Heard by class name, with no reference to the test
     * instance.
     */
    static final List<String> heard = new ArrayList<>();

    public static class Heard extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { heard.add(intent.getStringExtra("referrer")); }
    }

    @Test
    public void passesTheReferrerToEveryNamedReceiver() throws Exception {
        Robolectric.buildActivity(SparkActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, MultipleInstallReferrerReceiver.class), PackageManager.GET_META_DATA);
        // Of the three named classes, one does not exist and one is abstract; only Heard records,
        // and the other two do not prevent delivery to it.
        info.metaData.putString("a", "org.calranor.geea.spark2.Missing");
        info.metaData.putString("b", BroadcastReceiver.class.getName());
        info.metaData.putString("c", Heard.class.getName());
        // Registering the edited info again makes the package manager return the new meta-data.
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=ad"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("utm_source=ad"), heard);

        // The manifest's own entry hands it to the tracker, whose install data then carries it.
        AppsFlyerJava.InitAppsFlyer();
        shadowOf(Looper.getMainLooper()).idle();
        // Expects af_status "Non-organic" and the referrer string taken from the broadcast.
        assertEquals("Non-organic utm_source=ad", AppsFlyerJava.getConversionData().get("af_status") + " " + AppsFlyerJava.getConversionData().get("referrer"));
    }
}

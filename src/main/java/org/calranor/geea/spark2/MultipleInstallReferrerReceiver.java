/*
 * Fans one incoming broadcast out to several receivers. It reads this receiver's own meta-data
 * from the package manager. For every entry it loads the class named by the value, creates it
 * through its no-argument constructor, and passes the same context and intent to its onReceive.
 */
package org.calranor.geea.spark2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MultipleInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityInfo receiverInfo;
        try {
            // The component is looked up by this fixed class name, so moving or renaming the class
            // makes the lookup fail, and the method then logs and returns.
            receiverInfo = context.getPackageManager().getReceiverInfo(new ComponentName(context, "org.calranor.geea.spark2.MultipleInstallReferrerReceiver"), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.w("Spark2", "MultipleInstallReferrerReceiver cannot get ActivityInfo for MultipleInstallReferrerReceiver. ");
            return;
        }

        if (receiverInfo == null) {
            android.util.Log.w("Spark2", "MultipleInstallReferrerReceiver get ActivityInfo for MultipleInstallReferrerReceiver = null. ");
            return;
        }

        // forward the referrer to every receiver class listed in the meta-data
        Bundle metaData = receiverInfo.metaData;
        for (String key : metaData.keySet())
        {
            String className = metaData.getString(key);
            // Each entry is tried on its own. A missing class, a failed instantiation or an
            // exception from its onReceive is logged, and the loop goes on to the next key.
            try {
                Class<?> receiverClass = Class.forName(className);
                BroadcastReceiver receiver = (BroadcastReceiver)receiverClass.newInstance();
                receiver.onReceive(context, intent);
                android.util.Log.i("Spark2", "MultipleInstallReferrerReceiver PASS REFERRER TO " + className);
            } catch (ClassNotFoundException e) {
                android.util.Log.w("Spark2", "MultipleInstallReferrerReceiver not found class for " + className);
            } catch (Exception e) {
                android.util.Log.w("Spark2", "MultipleInstallReferrerReceiver failed to new BroadcastReceiver " + className);
            }
        }
    }
}

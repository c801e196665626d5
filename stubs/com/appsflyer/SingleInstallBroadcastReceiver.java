// Stand-in for the AppsFlyer tracking SDK (an outside tracking service, not rebuilt): its install
// referrer receiver keeps the referrer of the install for the install's conversion data.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppsFlyerLib.installFacts(context).edit().putString("referrer", intent.getStringExtra("referrer")).commit();
    }
}

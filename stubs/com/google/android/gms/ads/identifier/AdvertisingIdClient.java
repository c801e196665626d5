// Stand-in for Google Play services (a host on the device, not rebuilt): the advertising id is a
// random id that Play services keeps on the device, made on first request; without Play services
// installed there is none.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException();
        }
        SharedPreferences store = context.getSharedPreferences("gms.adid", Context.MODE_PRIVATE);
        String id = store.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("adid", id).commit();
        }
        return new Info(id, false);
    }
}

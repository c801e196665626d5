// Stand-in for Google Play services' instance id (a host on the device, not rebuilt): the id is a
// random id kept on the device, made on first request; a token names the id, the sender and the
// scope, and needs Play services installed on the device.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        SharedPreferences store = context.getSharedPreferences("gms.iid", Context.MODE_PRIVATE);
        String id = store.getString("iid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("iid", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return getId() + ":" + scope + ":" + authorizedEntity;
    }
}

// Stand-in for the AppsFlyer tracking SDK (an outside tracking service, not rebuilt): starting the
// tracking delivers, on the main thread, conversion data built from the app's own install facts
// (organic, or non-organic with the referrer the install was told of), or a failure without a dev key or a network; each
// tracked event is logged as sent, with the additional data, and dropped while tracking is stopped.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey = null;
    private AppsFlyerConversionListener listener = null;
    private boolean collectAndroidId = true;
    private boolean stopped = false;
    private Map<String, Object> additionalData = new HashMap<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setCollectIMEI(boolean collect) {
        // The stand-in never reads the IMEI.
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        return this;
    }

    public void startTracking(Application application) {
        final AppsFlyerConversionListener target = listener;
        final Map<String, String> data = new HashMap<>();
        String error = null;
        if (devKey == null || devKey.isEmpty()) {
            error = "dev key is missing";
        } else if (!online(application)) {
            error = "no network connection";
        } else {
            try {
                PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                String referrer = installFacts(application).getString("referrer", null);
                data.put("af_status", referrer == null ? "Organic" : "Non-organic");
                if (referrer != null) {
                    data.put("referrer", referrer);
                }
                data.put("install_time", String.valueOf(info.firstInstallTime));
                data.put("last_update_time", String.valueOf(info.lastUpdateTime));
            } catch (PackageManager.NameNotFoundException e) {
                error = "package not installed";
            }
        }
        if (target == null) {
            return;
        }
        final String failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    target.onInstallConversionDataLoaded(data);
                } else {
                    target.onInstallConversionFailure(failure);
                }
            }
        });
    }

    public void stopTracking(boolean isTrackingStopped, Context context) {
        stopped = isTrackingStopped;
    }

    /**
     * Only logs the payload in this stub, whereas the AppsFlyer SDK sends the event to its
     * servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (stopped || devKey == null) {
            Log.i(TAG, "tracking stopped, event dropped: " + eventName);
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("eventName", eventName);
        payload.put("eventValue", eventValues == null ? new HashMap<String, Object>() : eventValues);
        payload.put("customData", additionalData);
        if (collectAndroidId) {
            payload.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        Log.i(TAG, "event sent: " + new JSONObject(payload));
    }

    public void setAdditionalData(HashMap<String, Object> customData) {
        additionalData = new HashMap<>(customData);
    }

    static SharedPreferences installFacts(Context context) {
        return context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
    }

    private static boolean online(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}

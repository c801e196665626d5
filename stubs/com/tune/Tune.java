// Stand-in for the Tune (HasOffers MAT) tracking SDK (an outside tracking service, not rebuilt):
// the tracker keeps the keys and ids it is given and answers each measured session or event to
// its listener, on the main thread, with what it measured; without both keys it answers an error.
package com.tune;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tune {
    private static Tune instance = null;

    private final Context context;
    private final String advertiserId;
    private final String conversionKey;
    private final JSONObject ids = new JSONObject();
    private TuneListener listener = null;

    private Tune(Context context, String advertiserId, String conversionKey) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune(context, advertiserId, conversionKey);
        return instance;
    }

    public static synchronized Tune getInstance() {
        return instance;
    }

    private synchronized void setId(String name, Object value) {
        try {
            ids.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        setId("google_aid", adId);
        setId("google_ad_tracking_disabled", isLATEnabled);
    }

    public void setAndroidId(String androidId) {
        setId("android_id", androidId);
    }

    public void setDeviceId(String deviceId) {
        setId("device_id", deviceId);
    }

    public void setMacAddress(String macAddress) {
        setId("mac_address", macAddress);
    }

    public void setUserId(String userId) {
        setId("user_id", userId);
    }

    public void setFacebookUserId(String userId) {
        setId("facebook_user_id", userId);
    }

    public void setTwitterUserId(String userId) {
        setId("twitter_user_id", userId);
    }

    public void setGoogleUserId(String userId) {
        setId("google_user_id", userId);
    }

    public void setLatitude(double latitude) {
        setId("latitude", latitude);
    }

    public void setLongitude(double longitude) {
        setId("longitude", longitude);
    }

    public synchronized void setListener(TuneListener listener) {
        this.listener = listener;
    }

    public void measureSession() {
        measure("session", null);
    }

    public void measureEvent(TuneEvent event) {
        measure("conversion", event);
    }

    private synchronized void measure(String action, TuneEvent event) {
        final TuneListener target = listener;
        final JSONObject answer;
        final boolean ok = advertiserId != null && !advertiserId.isEmpty() && conversionKey != null && !conversionKey.isEmpty();
        try {
            if (ok) {
                // Nothing is sent over the network: the success answer is just the stored ids plus
                // the action, both keys and the package name, whereas the real SDK posts the
                // measurement to the Tune servers and passes on their reply.
                answer = new JSONObject(ids.toString())
                        .put("action", action)
                        .put("advertiser_id", advertiserId)
                        .put("conversion_key", conversionKey)
                        .put("package_name", context.getPackageName());
                if (event != null) {
                    event.writeTo(answer);
                }
            } else {
                answer = new JSONObject().put("action", action).put("error", "missing advertiser id or conversion key");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    target.didSucceedWithData(answer);
                } else {
                    target.didFailWithError(answer);
                }
            }
        });
    }
}

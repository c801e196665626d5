// Stand-in for the Facebook SDK's app events (analytics, not rebuilt): each event is written to the
// log under the tag "AppEventsLogger" as it is given: app id, event name, value and parameters.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public final class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    /**
     * Only writes a log line. The SDK also starts tracking app activation and sessions here.
     */
    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public void logEvent(String eventName) {
        log(eventName, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum) {
        log(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        log(eventName, valueToSum, parameters);
    }

    /**
     * Logs the text "purchase" with the amount and currency. The SDK logs its own purchase event,
     * summing the amount and passing the currency as a parameter.
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        log("purchase", purchaseAmount + " " + currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        log("purchase", purchaseAmount + " " + currency, parameters);
    }

    private void log(String eventName, Object value, Bundle parameters) {
        Log.i(TAG, applicationId + " " + eventName + (value == null ? "" : " " + value) + (parameters == null ? "" : " " + parameters));
    }
}

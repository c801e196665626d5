// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): it counts as initialised once the
// app has initialised it; the stand-in logs everything, so debug and logging switches change nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setIsDebugEnabled(boolean enabled) {}

    public static void addLoggingBehavior(LoggingBehavior behavior) {}
}

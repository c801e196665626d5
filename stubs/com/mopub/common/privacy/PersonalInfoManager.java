// Stand-in for the MoPub ads SDK (an outside ad service, not rebuilt): keeps the consent status
// and a forced GDPR flag in the app's preferences; GDPR applies when forced, and is unknown
// otherwise. The consent dialog loads over the network and asks the user, whose answer grants or
// revokes consent.
package com.mopub.common.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;

public class PersonalInfoManager {
    private final Context context;
    private final SharedPreferences store;
    private boolean dialogReady = false;

    public PersonalInfoManager(Context context) {
        this.context = context;
        this.store = context.getSharedPreferences("mopub.consent", Context.MODE_PRIVATE);
    }

    public void forceGdprApplies() {
        store.edit().putBoolean("forceGdpr", true).apply();
    }

    public Boolean gdprApplies() {
        // When GDPR is not forced, this stub always gives null (unknown), whereas the real SDK can
        // learn true or false from its ad server.
        return store.getBoolean("forceGdpr", false) ? Boolean.TRUE : null;
    }

    public void grantConsent() {
        store.edit().putString("status", ConsentStatus.EXPLICIT_YES.name()).apply();
    }

    public void revokeConsent() {
        store.edit().putString("status", ConsentStatus.EXPLICIT_NO.name()).apply();
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public boolean shouldShowConsentDialog() {
        return Boolean.TRUE.equals(gdprApplies()) && getPersonalInfoConsentStatus() == ConsentStatus.UNKNOWN;
    }

    public boolean isConsentDialogReady() {
        return dialogReady;
    }

    public void loadConsentDialog(final ConsentDialogListener listener) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        // Loading only checks for a live connection and fetches nothing, whereas the real SDK
        // downloads the consent dialog from its ad server.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!online) {
                    listener.onConsentDialogLoadFailed(MoPubErrorCode.NO_CONNECTION);
                    return;
                }
                dialogReady = true;
                listener.onConsentDialogLoaded();
            }
        });
    }

    public boolean showConsentDialog() {
        if (!dialogReady) {
            return false;
        }
        dialogReady = false;
        new AlertDialog.Builder(context)
                .setMessage("May we use your personal data to show you personalised ads?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        grantConsent();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        revokeConsent();
                    }
                })
                .show();
        return true;
    }
}

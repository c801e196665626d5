// Stand-in for Google Play services' GCM (a host on the device, not rebuilt; GCM is no longer
// served): the service Play services starts with each received message. The message's data comes
// as the intent's extras, the sender under "from", and is handed to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    /** Where Play services delivers a message: the one member by which GCM acts on the app. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {}

    public void onDeletedMessages() {}

    public void onMessageSent(String msgId) {}

    public void onSendError(String msgId, String error) {}
}

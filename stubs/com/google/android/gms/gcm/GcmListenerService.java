/*
 * Stand-in for Google Play services' GcmListenerService (Google's push servers can't be had): a
 * push arrives as the intent this service is started with (action
 * com.google.android.c2dm.intent.RECEIVE), its sender in the extra "from" and its data in the
 * other extras, which go to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent != null ? intent.getExtras() : null;
        if (data != null) {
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
}

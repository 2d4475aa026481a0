/*
 * Stand-in for Google Play services' InstanceIDListenerService: started for a token refresh
 * (action com.google.android.gms.iid.InstanceID), it drops the old tokens and calls
 * onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            getSharedPreferences(InstanceID.PREFERENCES, MODE_PRIVATE).edit().clear().commit();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

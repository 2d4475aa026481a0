/*
 * Turns incoming GCM data messages into system notifications for the logged-in user.
 * onMessageReceived reads string fields from the Bundle, fills in defaults, parses the ids to
 * integers (0 when missing or not a number) and calls createNotification only when to_user_id
 * equals the stored user id. createNotification picks the activity to open from do_action, builds
 * a one-shot notification, picks its notification id from a static counter or the collapse key,
 * and starts UpdateNotificationTask to report notification_id to the server through ChocoApi.
 */
package com.fensafen.android.maponline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.fensafen.android.maponline.app.ChocoApi;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Shared by every message handled by this process and starting at 1, so the first notification
     * gets id 2; it starts over when the process restarts.
     */
    private static Integer nid = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.v("XXXXXXX GCM GcmListenerService","XXXXXXXXX GCM GcmListenerService onMessageReceived called");

        String title = data.getString("title");
        String message = data.getString("message");

        String data_id_tmp = data.getString("data_id");
        String to_user_id_tmp = data.getString("to_user_id");

        String notification_id_tmp = data.getString("notification_id");
        String collapse_key_id_tmp = data.getString("collapse_key_id");

        String action = data.getString("do_action");

        // possible actions:
        // open_request, message_dialog, open_vehicle
        if (message == null) {
            // Missing fields get defaults so the notification always has text and a known action.
            message = "...";
        }
        if (title == null) {
            title = "MapOnline";
        }
        if (action == null) {
            action = "open_request";
        }
        if (data_id_tmp == null) {
            data_id_tmp = "0";
        }


        Integer data_id = 0;
        try {
            // Integer.valueOf throws on null or text such as "abc", and the catch turns that into
            // 0.
            data_id = Integer.valueOf(data_id_tmp);
        } catch (Exception e) {
            data_id = 0;
        }

        Integer to_user_id = 0;
        try {
            // A missing to_user_id becomes 0; with no user stored, getCurrentUserId also returns
            // 0, so such a message is still shown.
            to_user_id = Integer.valueOf(to_user_id_tmp);
        } catch (Exception e) {
            to_user_id = 0;
        }

        Integer notification_id = 0;
        try {
            notification_id = Integer.valueOf(notification_id_tmp);
        } catch (Exception e) {
            notification_id = 0;
        }

        Integer collapse_key_id = 0;
        try {
            collapse_key_id = Integer.valueOf(collapse_key_id_tmp);
        } catch (Exception e) {
            collapse_key_id = 0;
        }

        MyApplication appState = ((MyApplication) getApplicationContext());

        Integer uid = appState.getCurrentUserId();

        // only show messages addressed to the current user
        if (to_user_id.equals(uid)) {

            if (from.startsWith("/topics/")) {
                // message received from some topic.
            } else {
                // normal downstream message.
            }

            createNotification(notification_id, collapse_key_id, title, message, action, data_id);
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void createNotification(Integer notification_id, Integer collapse_key_id,  String title, String message, String action, Integer id) {

        Intent intent = null;

        Log.v("XXXXXXX", "XXXXXXXXX createNotification: "+action);

        // Only these three actions produce a notification; any other value returns before anything
        // is shown or reported.
        if (action.equals("open_request")) {

            intent = new Intent(this, QueriesList.class);
            intent.putExtra("EXTRA_OPEN_REQUEST_ID", id);

        } else if (action.equals("message_dialog")) {

            intent = new Intent(this, MapsActivity.class);

        } else if (action.equals("open_vehicle")) {

            intent = new Intent(this, MyVehiclesList.class);
            intent.putExtra("EXTRA_OPEN_VEHICLE_ID", id);

        } else {

            Log.v("XXXXXXX", "XXXXXXXXX createNotification - epic error");

            return;

        }


        // CLEAR_TOP brings an already open copy of the target activity to the top instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The item's id is the request code, so each item's notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon1)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.v("XXXXXXX", "XXXXXXXXX createNotification - notification  almost done: "+id.toString());

        // A fresh id for each notification keeps earlier ones visible; for example, after two
        // messages the ids 2 and 3 are both shown.
        nid += 1;

        Integer notifyId = nid;

        // A positive collapse key replaces the counter, so two messages with collapse key 7 show
        // one notification whose content is the later message.
        if (collapse_key_id != null && collapse_key_id > 0){
            notifyId = collapse_key_id;
        }

        // The report is started before notify and runs in the background, so the notification is
        // shown without waiting for the server.
        UpdateNotificationTask ntask = new UpdateNotificationTask(this, notification_id);
        ntask.execute();

        notificationManager.notify(notifyId, notificationBuilder.build());
    }



    /**
     * Sends notificationId with the fixed arguments 1 and null to ChocoApi.updateNotification,
     * using the stored access token when a user id is stored; failures are only logged.
     */
    protected class UpdateNotificationTask extends AsyncTask<Context, Integer, String> {

        private Context cntx = null;

        private Boolean result = false;

        private Integer notificationId;


        public UpdateNotificationTask(Context cn, Integer nid){

            this.notificationId = nid;
            this.cntx = cn;
        }

        @Override
        protected String doInBackground(Context... arg0) {
            try {

                ChocoApi api = new ChocoApi();
                MyApplication appState = ((MyApplication)getApplicationContext());

                if (appState.getCurrentUserId()>0){
                    api.setupUserAccessToken(appState.getUserToken());
                }

                Log.v("XXXX GCM", "GCM UpdateNotificationTask: "+this.notificationId.toString() );

                this.result = api.updateNotification( this.notificationId, 1, null );

            } catch (Exception e) {
                Log.v("XXXX GCM", "GCM UpdateNotificationTask: "+e.getMessage() );
            }
            return "";
        }

    }


}

/*
 * Obtains a GCM registration token on the IntentService worker thread and hands it on three ways.
 * It starts an AsyncTask that sends the token to the server through ChocoApi, stores it under
 * gcmToken in private preferences, and subscribes it to each topic in TOPICS. Any exception on
 * that path, including a null token reaching token.length(), is caught and logged, which ends the
 * work for that intent. The server's answer only reaches the log through sendRegistrationResult.
 */
package com.fensafen.android.maponline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.fensafen.android.maponline.app.ChocoApi;
import com.fensafen.android.maponline.utils.Utils;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each entry becomes a /topics/ subscription in subscribeTopics.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is acceptable because onHandleIntent runs off
            // the main thread.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Utils.logError("xxxx", "xxxx sendRegistrationToServer2489: (" + getString(R.string.gcm_defaultSenderId) + ")" + token.length(), null);
            Utils.logError("xxxx", "xxxx sendRegistrationToServer24892: (" + instanceID.toString() + ")" + token.length(), null);

            // The upload runs asynchronously, so the token is saved and subscribed before the
            // server has answered.
            sendRegistrationToServer(token);

            // Save the token
            SharedPreferences prefs = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gcmToken", token);
            // commit writes synchronously, which suits this worker thread.
            editor.commit();

            // Subscribe
            subscribeTopics(token);

        } catch (Exception e) {
            Log.v(TAG, "Failed to complete token refresh", e);
            Utils.logError("xxxx", "xxxx sendRegistrationToServer24895", e);
        }
    }

    private void sendRegistrationToServer(final String newToken) {
        Log.v("xxxxxx GCM", "xxxxx GCM sendRegistrationToServer245");
        Utils.logError("xxxx", "xxxx sendRegistrationToServer2456: " + newToken.length(), null);
        UpdateGoogleCloudMessagingTokenTask x = new UpdateGoogleCloudMessagingTokenTask(this, newToken);
        // The empty Context array is unused; the task takes its token from the constructor.
        x.execute(new Context[0]);
    }

    private void sendRegistrationResult(final Boolean success) {
        if (success) {
            Log.v("xxxxxx GCM", "xxxxx GCM sendRegistrationToServer246 success");
        } else {
            Log.v("xxxxxx GCM", "xxxxx GCM sendRegistrationToServer246 failed");
            Utils.logError("xxxx", "xxxxx GCM sendRegistrationToServer246 failed", null);
        }
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // Subscribing can throw IOException, which propagates to the catch in onHandleIntent
            // and stops any remaining topics.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }


    /**
     * UpdateGoogleCloudMessagingTokenTask sends the new GCM token to the server, via API call.
     */
    protected class UpdateGoogleCloudMessagingTokenTask extends AsyncTask<Context, Integer, String> {
        private String newToken;
        private Context cntx = null;
        /**
         * Written on the background thread and read in onPostExecute; it stays false if the API
         * call throws.
         */
        private Boolean result = false;

        public UpdateGoogleCloudMessagingTokenTask(final Context cn, final String token) {
            this.newToken = token;
            this.cntx = cn;
        }

        @Override
        protected String doInBackground(Context... params) {
            try {
                ChocoApi api = new ChocoApi();
                // get user auth data for the API user
                MyApplication appState = ((MyApplication)getApplicationContext());
                // only a logged-in user has an access token
                if(appState.getCurrentUserId() > 0) {
                    api.setupUserAccessToken(appState.getUserToken());
                }
                // The token is sent whether or not a user access token was set up above.
                result = api.updateGoogleCloudMessagingToken(newToken);
            } catch (Exception e) {
                Log.e("XXXX GCM", "GCM UpdateGoogleCloudMessagingTokenTask: " + e.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            super.onPostExecute(jsonResult);
            // Runs on the main thread after doInBackground, so the result logged here is the one
            // set by the API call.
            sendRegistrationResult(result);
        }

    }


}

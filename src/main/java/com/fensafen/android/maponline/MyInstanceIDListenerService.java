package com.fensafen.android.maponline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.fensafen.android.maponline.app.ChocoApi;
import com.fensafen.android.maponline.utils.Utils;

import java.io.IOException;

/**
 * Receives InstanceID token refreshes, sends the new token to the server, stores it locally and
 * then starts RegistrationIntentService.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService
{
    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh()
    {
      Utils.logError("xxxx GCM","xxxx GCM onTokenRefresh @ MyInstanceIDListenerService",null);
      String token = null;
      InstanceID instanceID = InstanceID.getInstance(this);
      try {
        // If getToken throws, token stays null: the server update and the local save are both
        // skipped, but RegistrationIntentService is still started below.
        token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
        Utils.logError("xxxx","xxxx MyInstanceIDListenerService1: ()"+token.length(),null);

        // The server update runs in the background, and the token is saved below without waiting
        // for its outcome.
        UpdateGoogleCloudMessagingTokenTask x = new UpdateGoogleCloudMessagingTokenTask(this,token);
        x.execute();

        // save token to storage
        SharedPreferences settings = getSharedPreferences("com.fensafen.android.maponline", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gcmToken",token);
        editor.commit();

      } catch (IOException e) {
        Log.v(TAG,  "xxxxx GCM Registration Token: " + token, e);
        Utils.logError("xxxx GCM","xxxx GCM onTokenRefresh @ MyInstanceIDListenerService321 IOException",e);
        e.printStackTrace();
      }
      Log.v(TAG, "xxxxx GCM Registration Token: " + token);

      // If you need to handle the generation of a token, initially or after a refresh this is where you should do that.
      Intent intent = new Intent(this, RegistrationIntentService.class);
      // Started whether or not the token fetch above succeeded.
      startService(intent);
    }

    /**
     * The returned string is always empty and onPostExecute does nothing, so the caller never
     * learns whether the update succeeded.
     */
    protected class UpdateGoogleCloudMessagingTokenTask extends AsyncTask<Context, Integer, String> {

      private String newToken;
      private Context cntx = null;

      public UpdateGoogleCloudMessagingTokenTask(Context cn, String token)
      {
        this.newToken = token;
        this.cntx = cn;

      }

      private Boolean result = false;

      @Override
      protected String doInBackground(Context... ctx) {
        try{
          ChocoApi api = new ChocoApi();
          MyApplication state = (MyApplication) getApplicationContext();
          // With no logged-in user (id 0 or less), the update is sent without a user access token.
          if (state.getCurrentUserId() > 0) {
            api.setupUserAccessToken(state.getUserToken());
          }

          result = api.updateGoogleCloudMessagingToken(this.newToken);

        } catch(Exception e){
          Log.e("XXXX GCM", "GCM UpdateGoogleCloudMessagingTokenTask: " + e.getMessage());
        }

        return "";
      }

      @Override
      protected void onPostExecute(String result) {
        super.onPostExecute(result);
      }
    }

}

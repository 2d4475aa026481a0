/*
 * Shows a splash layout while a background task loads vehicle data, then moves on to MapsActivity.
 * createLoading records the start time in preferences and starts the task unless one is already
 * running, which matters because both onCreate and onResume call it. The task polls every 250 ms
 * until the minimum splash time has passed, the user has touched the screen or pressed back, or
 * the vehicle images are loaded. Completion and cancellation both lead to goForward, which clears
 * the running flag, starts MapsActivity and finishes this screen.
 */
package com.fensafen.android.maponline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.fensafen.android.maponline.app.MyConfig;
import com.fensafen.android.maponline.utils.Utils;

public class SplashActivity extends MyActivity {

    protected boolean splashTaskRunning = false;
    protected boolean backPressed = false;
    /**
     * volatile because the UI-thread touch and back handlers write it while the background loop
     * reads it.
     */
    protected volatile Integer userActivity = 0;
    /**
     * Both defaults are overwritten from MyConfig on every createLoading call.
     */
    protected Integer _minSplashTime = 600;
    protected Integer _maxSplashTime = 2500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Utils.log("splash", "Splash onCreate called");

        // Start loading data, short timeout for it...
        createLoading();
    }


    public void createLoading() {
        // Get MIN and MAX splash times from config
        _minSplashTime = MyConfig.MIN_SPLASH_TIME;
        _maxSplashTime = MyConfig.MAX_SPLASH_TIME;


        SharedPreferences settings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("lastSplashStart", System.currentTimeMillis());
        editor.commit();


        // On launch, onCreate and then onResume both reach this point; the flag keeps the second
        // call from starting another task.
        if (!splashTaskRunning) {
            Log.v("XXXXXX", "splashTaskRunning not running");
            splashTaskRunning = true;
            // get data
            SplashActivityLoadTask t = new SplashActivityLoadTask();
            t.execute(new Context[]{this.getApplicationContext()});
        } else {
            Log.v("XXXXXX", "splashTaskRunning already running");
        }


    }

    /**
     * Move on to MapsActivity
     */
    public final void goForward() {
        splashTaskRunning = false;
        Intent intent = new Intent(this, MapsActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        createLoading();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the splash; it only ends the wait early.
        backPressed = true;
        userActivity = 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        userActivity = 1;
        // Returning true consumes every touch on this screen.
        return true;
    }


    /**
     * Loads app data in the background while the splash screen is shown
     */
    protected class SplashActivityLoadTask extends AsyncTask<Context, Integer, String> {
        public SplashActivityLoadTask() {}

        @Override
        protected String doInBackground(Context... params) {
            Log.v("XXXXXX", "splashTaskRunning starting");

            int waited = 0, tts = 250;

            MyApplication appState = ((MyApplication) getApplicationContext());
            // Both loading calls finish on this background thread before the wait loop starts.
            appState.updateVehiclesList();

            appState.checkClientAppStateData();

            try {
                Boolean go = false;
                // Each pass still sleeps after setting go, so with a 600 ms minimum and no other
                // trigger the checks see 0, 250, 500 and 750, and the task returns after four
                // sleeps, about 1000 ms.
                while (go == false) {
                    // Waited at least the minimum splash time
                    if (waited >= _minSplashTime) {
                        go = true;
                    }
                    // Or if user has touched the screen!
                    if (userActivity > 0) {
                        go = true;
                    }
                    // Or if the vehicle images have been loaded
                    if (appState.vehicleListImagesLoaded() == true) {
                        Log.v("XXXXXX", "Vehicles all loaded");
                        go = true;
                    } else {
                        Log.v("XXXXXX", "Vehicles loading!!");
                    }


                    Log.v("XXXXXX", "XXXCCCC thread sleeping: " + waited);

                    Thread.sleep(tts);

                    waited = waited + tts;
                }


            } catch (InterruptedException e) {
                // do nothing
            }

            return "";
        }

        /**
         * Called if the task gets cancelled
         */
        @Override
        protected void onCancelled(String result) {
            // Cancellation still advances to MapsActivity rather than leaving the user on the
            // splash.
            goForward();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            goForward();
        }
    }

}

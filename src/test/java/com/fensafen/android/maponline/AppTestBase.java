package com.fensafen.android.maponline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import backend.MapBackend;

/**
 * Starts the backend replacement on a free loopback port, points the app at it, and only then
 * lets Robolectric create the application (each test class is @LazyApplication(ON)).
 */
public abstract class AppTestBase {

    protected MapBackend backend;
    protected MyApplication app;
    protected ActivityController<MapsActivity> mapsController;

    @Before
    public void startBackendAndApp() throws Exception {
        // Port 0 lets the backend take any free port.
        backend = new MapBackend(0);
        // This must come before getApplication, which creates the application under lazy loading.
        System.setProperty("maponline.api", backend.apiUrl());
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Pauses the map, which ends its refresh timer, cuts the timer's wait short and lets every
     * queued task finish, so that none runs on into the next test.
     */
    @After
    public void stopAppAndBackend() {
        // It stays null when the test never opened the map.
        if (mapsController != null) {
            mapsController.pause();
        }
        // Tasks are drained before the backend stops, so queued requests still reach it.
        drainTasks();
        backend.stop();
    }

    /** Cuts the map's refresh wait short, then runs every queued task and its result to the end. */
    protected void drainTasks() {
        app.updateMapData();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this latch is counted down only after every
        // task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor("the queued tasks", () -> done.getCount() == 0);
        // Then the results those tasks posted to the main looper are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling the main looper on each turn delivers task results; conditions that depend on
            // them would never hold otherwise.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Launches the app from its splash, waits for the first markers and logs in as seeded user 1. */
    protected MapsActivity openMapAsAlice() {
        MapsActivity maps = openMap();
        app.loginUserByTokenAndId(1, "seed-token-alice");
        return maps;
    }

    /** Launches the app from the manifest's launcher activity, as Android does, and opens the map it starts. */
    protected MapsActivity openMap() {
        // Whatever activity the manifest names as launcher is the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Robolectric only records the map intent the splash sends, so the map is built by hand
        // below, once login and icons are ready.
        Intent next = nextStartedActivity();
        waitFor("anonymous login", () -> app.isUserAnonymous() == 1);
        waitFor("vehicle icons", () -> app.vehicleListImagesLoaded());
        mapsController = Robolectric.buildActivity(MapsActivity.class, next).setup();
        MapsActivity maps = mapsController.get();
        waitFor("markers", () -> !map(maps).getMarkers().isEmpty());
        return maps;
    }

    protected static GoogleMap map(MapsActivity maps) {
        return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    protected static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers()) {
            LatLng p = m.getPosition();
            // 1e-6 degrees, about 0.1 m, absorbs double rounding in the stored positions.
            if (Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6) {
                return m;
            }
        }
        return null;
    }

    /** The next activity the app started, once it has started one. */
    protected Intent nextStartedActivity() {
        // The lambda can only capture an effectively final variable, so an array holds the result.
        Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}

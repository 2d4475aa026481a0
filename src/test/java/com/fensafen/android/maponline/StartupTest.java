package com.fensafen.android.maponline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.fensafen.android.maponline.app.ImageCache;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupTest extends AppTestBase {

    @Test
    public void splashLogsInAnonymouslyLoadsDataAndOpensTheMap() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = nextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the splash's resume is recorded",
                app.getSharedPreferences("com.fensafen.android.maponline", 0).getLong("lastMyActivityTime", 0) > 0);
        waitFor("anonymous login", () -> app.isUserAnonymous() == 1);
        assertTrue(app.getCurrentUserId() > 0);
        waitFor("translations", () -> app.languageLoaded);
        assertEquals("Close", app.appTranslations.get("Close"));
        waitFor("client state", () -> app.clientStateData != null && app.clientStateData.dataLoaded);
        waitFor("vehicle icons", () -> app.vehicleListImagesLoaded());

        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertNotNull(new ImageCache(app).DisplayImage(app.getVehicleById(1).iconUri, true));
        }
        assertTrue("icons decoded from disk leave their files open", new File("/proc/self/fd").list().length < open + 10);

        drainTasks();
        app.loginUserByTokenAndId(1, "seed-token-alice");
        backend.stop();
        app.checkLoggedUserToken();
        drainTasks();
        assertEquals("a token check without a connection keeps the user", "seed-token-alice", app.getUserToken());
    }

    @Test
    public void clientStateIsFetchedAtMostOnceAMinute() {
        waitFor("anonymous client state", () -> app.clientStateData != null && app.clientStateData.dataLoaded);
        drainTasks();
        assertEquals(0, (int) app.clientStateData.allRelatedOrdersCount);
        app.loginUserByTokenAndId(1, "seed-token-alice");
        app.checkClientAppStateData();
        drainTasks();
        assertEquals("fetched less than a minute ago", 0, (int) app.clientStateData.allRelatedOrdersCount);

        app.clientStateData.timestamp -= 60;
        app.checkClientAppStateData();
        waitFor("alice's counters", () -> app.clientStateData.allRelatedOrdersCount == 4);
        assertEquals(2, (int) app.clientStateData.orderRequestsNotificationCount);
        assertEquals(1, (int) app.clientStateData.ordersAsDriverActive);
        assertEquals(0, (int) app.clientStateData.ordersAsClientActive);
    }

    @Test
    @Config(qualifiers = "et")
    public void textsComeInTheUsersLanguageAndAMissingOneIsReported() {
        assertEquals("est", app.getUserLanguage());
        waitFor("the texts", () -> app.languageLoaded);
        assertEquals("Sulge", app.appTranslations.get("Close"));
        assertEquals("No such text", app.appTranslations.get("No such text"));
        waitFor("the report", () -> backend.reports.toString().contains("error translations (user "));
        assertTrue(backend.reports.toString().contains("): get translation 'No such text' missing "));
    }

    @Test
    public void bootStartsTheLocationLogger() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationLoggerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

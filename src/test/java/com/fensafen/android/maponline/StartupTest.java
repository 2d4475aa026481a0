package com.fensafen.android.maponline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupTest extends AppTestBase {

    @Test
    public void splashLogsInAnonymouslyLoadsDataAndOpensTheMap() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        waitFor("anonymous login", () -> app.isUserAnonymous() == 1);
        assertTrue(app.getUserId_2() > 0);
        waitFor("translations", () -> app.languageLoaded);
        assertEquals("Close", app.appTranslations.get("Close"));
        waitFor("client state", () -> app.clientStateData != null && app.clientStateData.dataLoaded);
        waitFor("vehicle icons", () -> app.vehicleListImagesLoaded());
    }
}

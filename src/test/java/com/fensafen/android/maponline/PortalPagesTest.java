/*
 * Robolectric tests of the screens that show portal pages in a WebView: the URL each loads as
 * login state and intent extras vary, and the JavaScript bridge objects registered on that
 * WebView, which the tests call directly as page scripts would. The last test checks that an error
 * caught inside a bridge call is reported to the backend with its stack trace.
 */
package com.fensafen.android.maponline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PortalPagesTest extends AppTestBase {

    /**
     * The URL last loaded into the screen's webView.
     */
    private static String page(android.app.Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * The object the screen registered on its webView under this JavaScript name.
     */
    private static Object bridge(android.app.Activity screen, String name) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getJavascriptInterface(name);
    }

    /**
     * Feeds a GPS fix to the shadow LocationManager, so it becomes the last known location.
     */
    private static void setLastLocation(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) MyApplication.getMyContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void loginPageLogsTheUserInAndTheNextStartKnowsThem() {
        MapsActivity maps = openMap();
        maps.findViewById(R.id.btnMainMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Login is built from the intent the menu's first item started.
        Login login = Robolectric.buildActivity(Login.class, shadowOf(maps).getNextStartedActivity()).setup().get();
        // An anonymous user's URL carries forcelogout=1 and no token; ts varies, so it is matched
        // by pattern.
        assertTrue(page(login), page(login).matches(
                "https://maps-portal\\.example/mobile/login/\\?ts=\\d+&secret=YOUR_SECRET&forceAndroidLang=eng&forcelogout=1"));

        ((Profile.WebAppInterface) bridge(login, "Android")).loggedIn("2", "seed-token-bob");
        // Calling loggedIn as the page would logs user 2 in and closes the Login screen.
        assertTrue(login.isFinishing());
        // The token check runs in the background; drainTasks lets it and its result finish before
        // the user is asserted.
        app.checkLoggedUserToken();
        drainTasks();
        assertEquals(2, (int) app.getCurrentUserId());
        assertEquals(0, (int) app.isUserAnonymous());
        maps.findViewById(R.id.btnMainMenu).performClick();
        assertArrayEquals(new CharSequence[]{"Logout", "Profile", "My vehicles", "Queries"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void logoutClearsTheSessionMakesAnAnonymousUserAndReloadsTheTexts() {
        MapsActivity maps = openMapAsAlice();
        // A portal cookie is set so that logout can be shown to remove it.
        CookieManager.getInstance().setCookie("https://maps-portal.example", "session=alice");
        maps.findViewById(R.id.btnMainMenu).performClick();
        // For a logged-in user, item 0 is Logout.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://maps-portal.example"));
        // The id is 0 at once, then a new anonymous user with a different id is created in the
        // background.
        assertEquals(0, (int) app.getCurrentUserId());
        waitFor("a new anonymous user", () -> app.isUserAnonymous() == 1);
        assertNotEquals(1, (int) app.getCurrentUserId());
        // Logout also reloads the app texts; in English, Close maps to itself.
        waitFor("the texts", () -> app.languageLoaded && app.appTranslations != null);
        assertEquals("Close", app.appTranslations.get("Close"));
    }

    @Test
    public void profilePageCarriesTheTokenAndItsBridgeActs() {
        openMapAsAlice();
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class).setup();
        Profile profile = controller.get();
        // A logged-in user's URL carries the same token as both token and accessToken.
        assertTrue(page(profile), page(profile).matches("https://maps-portal\\.example/mobile/profile/\\?ts=\\d+&secret=YOUR_SECRET"
                + "&forceAndroidLang=eng&token=seed-token-alice&accessToken=seed-token-alice"));
        Profile.WebAppInterface android = (Profile.WebAppInterface) bridge(profile, "Android");
        android.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        app.logoutUser();
        // refreshProfile reloads with the current state, so after logout the URL ends with
        // forcelogout=1.
        android.refreshProfile();
        assertTrue(page(profile).endsWith("&forcelogout=1"));
        app.loginUserByTokenAndId(1, "seed-token-alice");
        // The menu's refresh item, after logging in again, brings the token back.
        shadowOf(profile).clickMenuItem(R.id.action_refresh_login);
        assertTrue(page(profile).endsWith("&token=seed-token-alice&accessToken=seed-token-alice"));

        // logUserOut logs out, shows the toast and closes the screen.
        android.logUserOut();
        assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) app.getCurrentUserId());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void myVehiclesPageOpensThePushedVehicleAndAnswersItsBridge() {
        openMapAsAlice();
        // The vehicle id is an int extra; this first URL has no ts, unlike the reload on resume
        // below.
        Intent push = new Intent(app, MyVehiclesList.class).putExtra("EXTRA_OPEN_VEHICLE_ID", 7);
        ActivityController<MyVehiclesList> controller = Robolectric.buildActivity(MyVehiclesList.class, push).setup();
        MyVehiclesList vehicles = controller.get();
        assertEquals("https://maps-portal.example/mobile/mymapitemslist/?secret=YOUR_SECRET&vehicle_id=7"
                + "&forceAndroidLang=eng&token=seed-token-alice&accessToken=seed-token-alice", page(vehicles));
        MyVehiclesList.WebAppInterface2 android = (MyVehiclesList.WebAppInterface2) bridge(vehicles, "Android");

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the bridge answers "0" and also shows the enable dialog.
        assertEquals("0", android.gpsEnabledCheck());
        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("1", android.gpsEnabledCheck());

        assertEquals("no position is known", "", android.getGpsLocation());

        // gotoLoginView opens Login from the page.
        android.gotoLoginView();
        assertEquals(Login.class.getName(), shadowOf(vehicles).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming reloads the list with a fresh ts.
        controller.pause().resume();
        assertTrue(page(vehicles), page(vehicles).startsWith("https://maps-portal.example/mobile/mymapitemslist/?ts="));
        // navBack closes the screen.
        android.navBack();
        assertTrue(vehicles.isFinishing());
    }

    @Test
    public void queriesPageOpensTheOrderedPostWithBothBridges() {
        openMap();
        // Only openMap runs, so the user is anonymous; query pages come from their own host, and
        // the WebView cache is cleared before loading.
        Intent order = new Intent(app, QueriesList.class).putExtra("loadOrderRequestByPostId", 101);
        QueriesList queries = Robolectric.buildActivity(QueriesList.class, order).setup().get();
        assertEquals("https://logisticsmap.example/mobile/ordersandrequests/?secret=YOUR_SECRET&request_post_id=101"
                + "&forceAndroidLang=eng&forcelogout=1", page(queries));
        assertTrue(shadowOf((WebView) queries.findViewById(R.id.webView)).wasClearCacheCalled());

        Intent push = new Intent(app, QueriesList.class).putExtra("EXTRA_OPEN_REQUEST_ID", 55);
        // After login, a pushed request id becomes open_request_id and the token is added.
        app.loginUserByTokenAndId(1, "seed-token-alice");
        queries = Robolectric.buildActivity(QueriesList.class, push).setup().get();
        assertTrue(page(queries).contains("&open_request_id=55&forceAndroidLang=eng&token=seed-token-alice"));
        // Android2 and Android are both WebAppInterface2 objects; Android is cast to it below.
        QueriesList.WebAppInterface2 android2 = (QueriesList.WebAppInterface2) bridge(queries, "Android2");
        // refreshList reloads the page with a new ts.
        android2.refreshList();
        assertTrue(page(queries).startsWith("https://logisticsmap.example/mobile/ordersandrequests/?ts="));
        ((QueriesList.WebAppInterface2) bridge(queries, "Android")).gotoLoginView();
        assertEquals(Login.class.getName(), shadowOf(queries).getNextStartedActivity().getComponent().getClassName());
        android2.navBack();
        assertTrue(queries.isFinishing());
    }

    @Test
    public void errorsDuringAJobReachTheBackendWithTheirStackTrace() {
        openMapAsAlice();
        // The position is set only after the screen is open, just before the bridge reads it.
        MyVehiclesList vehicles = Robolectric.buildActivity(MyVehiclesList.class).setup().get();
        setLastLocation(59.43, 24.75);
        // The bridge answers lat,lng followed by empty fields, and the exception it caught is sent
        // to the backend as an error report.
        assertEquals("no address is known here", "59.43,24.75,::",
                ((MyVehiclesList.WebAppInterface2) bridge(vehicles, "Android")).getGpsLocation());
        waitFor("the error report", () -> !backend.reports.isEmpty());
        String report = backend.reports.get(0);
        // The report line names the level, the page, the user id and the version code and name
        // before the message; the stack trace follows.
        assertTrue(report, report.startsWith("error mymapitemslist (user 1, version 1 1.0): WebAppInterface2::getGpsLocation Exception\n"));
        assertTrue(report, report.contains("IndexOutOfBoundsException"));
    }
}

/*
 * Robolectric tests of the map screen against the local test backend, each starting from openMap:
 * markers with clustering and icons, refresh timers across recreation, the category filter, the
 * menu as login state changes, the marker details dialog with ordering and directions, and the GPS
 * button that starts and stops LocationLoggerService. Waits go through waitFor because backend
 * calls run as background tasks whose results need the main looper idled.
 */
package com.fensafen.android.maponline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.fensafen.android.maponline.lg.MapObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapsActivityTest extends AppTestBase {

    @Test
    public void mapShowsTheVisibleVehiclesClusteredWithTheirIcons() {
        MapsActivity maps = openMap();
        GoogleMap map = map(maps);
        // The view holds four vehicles shown singly plus five close enough to merge into one
        // cluster marker.
        waitFor("four items and one cluster of five", () -> map.getMarkers().size() == 5);
        Marker truck = markerAt(map, 59.4370, 24.7536);
        assertNotNull(truck);
        assertTrue(truck.getIcon().getBitmap().sameAs(app.getVehicleById(1).iconBitmap));
        // Utils.adjustImageForMyMarker's factor is 160 / 160 / 2.0 = 0.5, so 64 px become 32.
        assertEquals("64 px drawn at scale 2.0, shown at 160 dpi", 32, truck.getIcon().getBitmap().getWidth());
        assertTrue(markerAt(map, 59.4000, 24.6500).getIcon().getBitmap().sameAs(app.getVehicleById(2).iconBitmap));
        assertNull("Tartu lies outside the view", markerAt(map, 58.3780, 26.7290));
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.globalLoader).getVisibility());

        // Recreating destroys the first activity; its currentBounds is cleared so that any refresh
        // it still ran would set it again.
        mapsController.recreate();
        maps.currentBounds = null;
        long end = System.currentTimeMillis() + 1500;
        // Calling updateMapData repeatedly for 1.5 s cuts every timer's wait short, giving both
        // the old and the new timer chances to fire.
        waitFor("both refresh timers to end", () -> {
            app.updateMapData();
            return System.currentTimeMillis() > end;
        });
        assertNull("the destroyed map refreshed again", maps.currentBounds);
        waitFor("the new map's markers", () -> map(mapsController.get()).getMarkers().size() == 5);
    }

    @Test
    public void filterReloadsOnlyTheChosenCategories() {
        MapsActivity maps = openMap();
        GoogleMap map = map(maps);
        maps.findViewById(R.id.btnFilter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the first and third entries of the category list before closing it.
        filter.getListView().performItemClick(null, 0, 0);
        filter.getListView().performItemClick(null, 2, 2);
        long closed = System.currentTimeMillis();
        synchronized (backend) { // holds the backend's answer while the progress bar is checked
            // Dismissing applies the filter and shows the loader before any answer can arrive.
            filter.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, maps.findViewById(R.id.globalLoader).getVisibility());
        }
        // The truck's category is left out, so its marker must go while three taxis stay.
        waitFor("only the three taxis", () -> map.getMarkers().size() == 3 && markerAt(map, 59.4370, 24.7536) == null);
        // Staying under 5 s shows that the dismissal started the reload itself instead of the next
        // timer tick.
        assertTrue("the reload waited for the refresh timer", System.currentTimeMillis() - closed < 5000);
        assertNotNull(markerAt(map, 59.4130, 24.8320));
    }

    @Test
    public void menuOffersWhatTheUserMayDo() {
        MapsActivity maps = openMap();
        maps.findViewById(R.id.btnMainMenu).performClick();
        // An anonymous user is offered only Login and Queries; item 0 opens the Login screen.
        assertArrayEquals(new CharSequence[]{"Login", "Queries"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Login.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());

        app.loginUserByTokenAndId(1, "seed-token-alice");
        maps.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"Logout", "Profile", "My vehicles", "Queries"}, menu.getItems());
        Class<?>[] screens = {null, Profile.class, MyVehiclesList.class, QueriesList.class};
        // Starts at 1 to skip Logout, which has no screen and would end the session.
        for (int i = 1; i < screens.length; i++) {
            menu.clickOnItem(i);
            assertEquals(screens[i].getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
        }

        app.logoutUser();
        // With the backend stopped, the logged-out menu is still built, so it needs no server
        // answer.
        backend.stop();
        maps.findViewById(R.id.btnMainMenu).performClick();
        assertArrayEquals(new CharSequence[]{"Login"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void markerTapShowsItsDetailsAndOrdersIt() {
        MapsActivity maps = openMap();
        GoogleMap map = map(maps);
        // Its details load as HTML into the dialog's WebView.
        map.tapMarker(markerAt(map, 59.4370, 24.7536));
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        String html = shadowOf((WebView) details.findViewById(R.id.infoWinWebView)).getLastLoadDataWithBaseURL().data;
        // An online vehicle's text starts with the green dot markup, then its bold name and
        // description.
        assertEquals(MapObject.getOnlineGreenDotHtml() + "<b>Volvo FH16</b><br>Tipper truck, 20 t", html);
        Button order = (Button) details.findViewById(R.id.btnOrderRequest);
        assertEquals(View.VISIBLE, order.getVisibility());
        assertEquals("Order", order.getText().toString());
        order.performClick();
        Intent queries = shadowOf(maps).getNextStartedActivity();
        assertEquals(QueriesList.class.getName(), queries.getComponent().getClassName());
        // Order passes the vehicle's post id, 101 here, to QueriesList as an int extra.
        assertEquals(101, queries.getIntExtra("loadOrderRequestByPostId", 0));

        details.dismiss();
        map.tapMarker(markerAt(map, 59.5000, 24.9000));
        details = ShadowAlertDialog.getLatestAlertDialog();
        html = shadowOf((WebView) details.findViewById(R.id.infoWinWebView)).getLastLoadDataWithBaseURL().data;
        assertEquals("an offline vehicle has no green dot", "<b>MAN TGX</b><br>Refrigerated truck", html);
        // The offline vehicle's Order button is removed from the layout, not just hidden.
        assertEquals(View.GONE, details.findViewById(R.id.btnOrderRequest).getVisibility());
    }

    @Test
    public void directionsRouteFromTheUserToTheTappedMarker() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.43);
        here.setLongitude(24.75);
        MapsActivity maps = openMap();
        // The location is simulated after the map opens and becomes the route's start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GoogleMap map = map(maps);
        map.tapMarker(markerAt(map, 59.3500, 24.8500));
        // The neutral button of the details dialog asks for directions; the new dialog appears
        // once background work ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the directions dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.directionsWebView) != null);
        WebView route = (WebView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.directionsWebView);
        // The user's position becomes saddr and the marker's position daddr.
        assertEquals("https://www.google.com/maps?saddr=59.43,24.75&daddr=59.35,24.85&sensor=false&hl=en",
                shadowOf(route).getLastLoadedUrl());
    }

    @Test
    public void gpsButtonBroadcastsTheUsersLocation() {
        MapsActivity maps = openMap();
        Button gps = (Button) maps.findViewById(R.id.btnGpsUpdatesStatus);
        app.logoutUser();
        gps.performClick();
        assertEquals("Please log in to start location updates", ShadowToast.getTextOfLatestToast());

        app.loginUserByTokenAndId(1, "seed-token-alice");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Services started while opening the map are cleared, so the null check below sees only
        // this click.
        shadowOf(app).clearStartedServices();
        gps.performClick();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With GPS off, the dialog asks to enable it and no service starts.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationLoggerService.class.getName(), started.getComponent().getClassName());
        assertEquals(R.drawable.gps_receiving_white_small, shadowOf(gps.getCompoundDrawables()[0]).getCreatedFromResId());
        // Robolectric records the start but runs no service, so one is created here; its onCreate
        // registers the GPS listener.
        LocationLoggerService service = org.robolectric.Robolectric.buildService(LocationLoggerService.class, started).create().get();
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(59.45);
        moved.setLongitude(24.70);
        // The simulated fix goes through onLocationChanged to the application, which sends it to
        // the backend; a later map refresh shows a marker there.
        shadowOf(locations).simulateLocation(moved);
        GoogleMap map = map(maps);
        waitFor("alice's vehicles at her new place", () -> markerAt(map, 59.45, 24.70) != null);

        // A second click stops the service, restores the disconnected icon and clears the
        // application's flag.
        gps.performClick();
        assertEquals(LocationLoggerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.gps_disconnected_white_small, shadowOf(gps.getCompoundDrawables()[0]).getCreatedFromResId());
        assertFalse(app.gpsUpdateToServer);
        // The stopped service is destroyed by hand, as Robolectric does not; afterwards no GPS
        // listener remains.
        service.onDestroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}

package com.fensafen.android.maponline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.fensafen.android.maponline.lg.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README), not a test: starts the backend replacement, launches the app as
 * Android does and prints what its map screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        MapsActivity maps = openMap();
        GoogleMap map = map(maps);
        waitFor("the markers' icons", () -> map.getMarkers().stream().allMatch(m -> m.getIcon() != null && m.getIcon().getBitmap() != null));
        System.out.println("MapsActivity at " + map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude
                + ", zoom " + map.getCameraPosition().zoom);
        for (int id : new int[]{R.id.btnMainMenu, R.id.btnFilter, R.id.btnGpsUpdatesStatus}) {
            System.out.println("button: " + ((Button) maps.findViewById(id)).getText());
        }
        for (Marker marker : map.getMarkers()) {
            String icon = "cluster";
            for (Vehicle v : app.vehiclesList) {
                if (marker.getIcon().getBitmap() == v.iconBitmap) {
                    icon = v.humanName + "'s " + v.iconUri.substring(v.iconUri.lastIndexOf('/') + 1);
                }
            }
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            map.tapMarker(marker);
            AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
            String info = details == before ? "(cluster)"
                    : shadowOf((WebView) details.findViewById(R.id.infoWinWebView)).getLastLoadDataWithBaseURL().data;
            System.out.println("marker at " + marker.getPosition().latitude + "," + marker.getPosition().longitude
                    + ", icon " + icon + " " + marker.getIcon().getBitmap().getWidth() + "x" + marker.getIcon().getBitmap().getHeight()
                    + " px: " + info);
        }
    }
}

/*
 * Stand-in for Google Play services' camera update factory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, null, 0);
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(null, null, amount);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, 0);
    }
}

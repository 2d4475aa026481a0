/*
 * Stand-in for Google Play services' VisibleRegion of an untilted, unrotated map: its top-left
 * (far left) and bottom-right (near right) corners and the bounds between them.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng farLeft;
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
        this.latLngBounds = new LatLngBounds(new LatLng(nearRight.latitude, farLeft.longitude),
                new LatLng(farLeft.latitude, nearRight.longitude));
    }
}

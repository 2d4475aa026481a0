/*
 * Stand-in for Google Play services' Marker: a position and icon on a stand-in GoogleMap.
 * getIcon is the host's part, for what the screen shows.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private LatLng position;
    private boolean infoWindowShown = false;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        // Never cleared; the real map shows one info window at a time.
        infoWindowShown = true;
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}

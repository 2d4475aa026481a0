/*
 * Holds a map viewport (center, top-left and bottom-right corners, and a zoom string) and formats
 * it as strings for callers. The constructor puts 0,0 in every corner, and each setter ignores
 * null. As a result the LatLng fields only become null when the public fields are assigned
 * directly.
 */
package com.fensafen.android.maponline.lg;

import com.google.android.gms.maps.model.LatLng;

public class MapBounds {

    public LatLng center;
    public LatLng topLeft ;
    public LatLng bottomRight ;
    public String zoomLevel ;


    public MapBounds() {
        this.center = new LatLng(0,0);
        this.topLeft = new LatLng(0,0);
        this.bottomRight = new LatLng(0,0);
        this.zoomLevel = "";
    }

    /**
     * A null argument leaves the previous zoom value in place.
     */
    public void setZoom(String zl) {
        if (zl != null) {
            zoomLevel = zl;
        }
    }

    public void setTopLeft(LatLng c) {
        if (c != null) {
            topLeft = c;
        }

    }
    public void setBottomRight(LatLng c) {
        if (c != null) {
            bottomRight = c;
        }
    }

    public void setCenter(LatLng cntr) {
        if (cntr != null) {
            center =  cntr;
        }
    }

    /**
     * Empty only when center was set to null through the public field.
     */
    public String getCenterLng() {
        String s = "";
        if (this.center != null) {
            s = Double.toString(center.longitude);
        }
        return s;
    }

    /**
     * Formats as "lat,lng" with Double.toString; a corner at 59.4, 24.7 gives "59.4,24.7".
     */
    public String getTopLeftString() {
        String s = "";

        if (this.topLeft != null) {
            s = Double.toString(this.topLeft.latitude) + "," + Double.toString(this.topLeft.longitude);
        }

        return s;
    }

    public String getBottomRightString() {
        String s = "";
        if (this.bottomRight != null) {
            s = Double.toString(this.bottomRight.latitude) + "," + Double.toString(this.bottomRight.longitude);
        }
        return s;
    }


    public String getCenterLat() {
        String s = "";
        if (this.center != null) {
            s = Double.toString(this.center.latitude);
        }
        return s;
    }


}

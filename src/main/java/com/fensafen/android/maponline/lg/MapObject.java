/*
 * Map marker for clustering. ClusterItem requires getPosition, which returns the LatLng from the
 * two-argument constructor or from setLatLng. The no-argument constructor leaves the position null
 * until setLatLng is called. Public fields carry label text, online state, vehicle id, icon and
 * ordering options.
 */
package com.fensafen.android.maponline.lg;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapObject  implements ClusterItem {

        public Integer pid;
        private LatLng mPosition;
        public String infoText;
        public Boolean showAsOnline = false;
        public Integer vehicle_id;
        public BitmapDescriptor iconImgDescriptor;
        public Boolean isOrderable = false;
        public String orderRequestUri = "";
        public String orderingButtonText = "Order";
        public Bitmap iconBitmap;


    public MapObject() {

    }

    public MapObject(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    public void setLatLng(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
    /**
     * Returns fixed HTML: a right-aligned div holding a 12px green circle with rounded corners.
     */
    public static String getOnlineGreenDotHtml() {
        String html ="";
        html +="<div style=\"color: green; text-align: right; margin-bottom: -10px;  \">";
        html += "<span style=\"background-color: green; border-radius: 6px; height: 12px; width: 12px; display: inline-block;  \"></span>";
        html += "</div>";
        return html;
    }

}

/*
 * Stand-in for Google Play services' map projection: the visible region of a phone-sized map
 * view (400 x 700 dp) around the camera's target at its zoom, in spherical Mercator.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.projection.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

public class Projection {

    private static final double WIDTH = 400, HEIGHT = 700;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        SphericalMercatorProjection world = new SphericalMercatorProjection(256 * Math.pow(2, camera.zoom));
        Point centre = world.toPoint(camera.target);
        return new VisibleRegion(world.toLatLng(new Point(centre.x - WIDTH / 2, centre.y - HEIGHT / 2)),
                world.toLatLng(new Point(centre.x + WIDTH / 2, centre.y + HEIGHT / 2)));
    }
}

/*
 * Started service that listens to the GPS provider from onCreate until onDestroy and passes each
 * location to MyApplication.updateMyLocation; the other listener callbacks do nothing.
 */
package com.fensafen.android.maponline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fensafen.android.maponline.app.MyConfig;

/**
 * Hands each new GPS location to the application, which sends it to the server, while it runs.
 */
public class LocationLoggerService extends Service implements LocationListener {

  @Override
  public void onCreate() {
    super.onCreate();
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Minimum time 0, so only the configured distance, in meters, spaces the updates; this service
    // is its own listener.
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, Float.valueOf(MyConfig.DEFAULT_DISTANCE_IN_METERS), this);
    Log.v("XXXXXX", "XXXXXX LocationLoggerService started");
  }

  /**
   * The listener must be removed here, or GPS updates would keep reaching a destroyed service.
   */
  @Override
  public void onDestroy() {
    ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    Log.v("XXXXXX", "XXXXXX LocationLoggerService stopped");
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    ((MyApplication) getApplicationContext()).updateMyLocation(location);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  /**
   * Returning null means the service cannot be bound and runs only when started.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

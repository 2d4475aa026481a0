/*
 * Static helpers shared across the app: the device's last known position, logging that can also
 * report to the server, marker icon scaling, stream copying and MD5 hex digests. log and logError
 * both go through pushToServer, which takes the application context from
 * MyApplication.getMyContext, adds the package's version and starts a pushErrorToServerTask.
 */
package com.fensafen.android.maponline.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.fensafen.android.maponline.MyApplication;
import com.fensafen.android.maponline.app.ChocoHelper;
import com.fensafen.android.maponline.app.MyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The device's last known position, from GPS or else the network; null when neither has one.
     */
    public static LatLng getLastKnownPosition() {
        LocationManager manager = (LocationManager) MyApplication.getMyContext().getSystemService(Context.LOCATION_SERVICE);
        Location loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (loc == null) {
            return null;
        }
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    public static void log(String type, String msg) {
        Log.v(type, msg);
        // Debug lines reach the server only when the config flag is on; errors from logError
        // always do.
        if (MyConfig.DEBUG_SEND_TO_SERVER) {
            pushToServer("debug", type, msg, null);
        }
    }

    public static void logError(String type, String msg, Throwable e) {
        Log.e(type, msg, e);
        pushToServer("error", type, msg, e);
    }

    private static void pushToServer(String level, String type, String msg, Throwable e) {
        Context c = MyApplication.getMyContext();
        // If package info cannot be read, the report goes out with a null code and an empty name.
        Integer vCode = null;
        String vName = "";
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            vCode = info.versionCode;
            vName = info.versionName;
        } catch (Exception ex) {
            Log.v("utils", "no package info: " + ex.getMessage());
        }
        new pushErrorToServerTask(c, level, type, msg, ChocoHelper.stringifyException(e), vCode, vName).execute();
    }

    /**
     * Icons come scaleOnAndroid times larger than their size in dp (2.0: drawn for 320 dpi); they
     * are scaled to the screen's density.
     */
    public static Bitmap adjustImageForMyMarker(Bitmap bitmap, Double scaleOnAndroid, int dpi) {
        // Example: 64 px drawn at scale 2.0 and shown at 160 dpi gives 160 / 160 / 2.0 = 0.5, so
        // 32 px.
        double factor = dpi / 160.0 / scaleOnAndroid;
        // Rounded and kept at least 1 px, since a zero size would make createScaledBitmap throw.
        int width = (int) Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = (int) Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1; neither stream is closed here.
        for (int count; (count = is.read(bytes)) != -1; ) {
            os.write(bytes, 0, count);
        }
    }

    public static String md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Signum 1 keeps the number positive, and %032x restores the leading zeros BigInteger
        // drops, giving 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}

package com.fensafen.android.maponline.app;

public class MyConfig {


    /**
     * When true, debug data goes to the server.
     */
    public static final boolean DEBUG_SEND_TO_SERVER = false; // before production disable

    public static final String API_BASE_URL = "https://fleetboard.example/api";
    public static final String MOBILE_BASE_URL = "https://fleetboard.example/mobile";


    public static final String API_EXTRA_SECRET = "API_SECRET_PLACEHOLDER";
    public static final String WEBVIEW_SECRET = "API_SECRET_PLACEHOLDER";
    public static final String NS_SHARED_PREFERENCES = "com.fensafen.android.maponline";

    /**
     * Kept as a string, so callers can pass it on without converting it.
     */
    public static final String DEFAULT_DISTANCE_IN_METERS =  "0" ;
    /**
     * Both splash times are in milliseconds; the splash screen shows for at least 700 ms and at
     * most 2500 ms.
     */
    public static final Integer MIN_SPLASH_TIME = 700; // minimal time to show splash screen
    public static final Integer MAX_SPLASH_TIME = 2500; // maximal time to show splash screen
    public static final Integer GPS_WAIT_IN_ACTIVITIES = 200; // time in ms for Activities that do work after GPS coordinates are returned
    /**
     * Fallback coordinates used when no location fix is available.
     */
    public static final Double GPS_NO_LOCATION_FORCE_LAT = 59.432918; // default coordinates used if location is not available
    public static final Double GPS_NO_LOCATION_FORCE_LNG = 24.745924;




}

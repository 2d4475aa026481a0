/*
 * Shows a web-based list of the user's map items inside a WebView and lets that page call back
 * into the app through a JavaScript bridge registered as "Android". The page URL carries the
 * user's language and either the login token or a logout flag, both read from MyApplication.
 * onCreate does the first load and may add the post and vehicle ids from the launching intent.
 * onResume reloads the list on every resume after the first. The bridge lets the page close the
 * screen, trigger a reload, open login, check GPS and get the last known position with a geocoded
 * address.
 */
package com.fensafen.android.maponline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.fensafen.android.maponline.utils.Utils;

import java.io.IOException;
import java.util.List;

public class MyVehiclesList extends MyActivity {

  WebView myWebView = null;
  /**
   * Set to the base context in onResume and used by getGpsLocation to build the Geocoder.
   */
  Context myActivity = null;
  /**
   * True until the first onResume, which comes right after onCreate has already loaded the page,
   * so that resume skips reloadList.
   */
  Boolean firstResume = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // hide title bar - requestWindowFeature needs to be called before setContentView
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview);

    Integer requestPostId = null;

    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      // Bundle.getInt returns 0 for a missing key, so with any extras present this is 0 rather
      // than null, and the "> 0" check below drops it.
      requestPostId = bundle.getInt("loadOrderRequestByPostId");
    }

    // vehicle ID to open
    Integer vehicleID = null;
    if (bundle != null) {
      vehicleID = bundle.getInt("EXTRA_OPEN_VEHICLE_ID");
    }

    myWebView = (WebView) findViewById( R.id.webView );
    myWebView.setWebChromeClient( new MyWebChromeClient() );
    // The "Android" name exposes the @JavascriptInterface methods of WebAppInterface2 to page
    // scripts as the global object Android.
    myWebView.addJavascriptInterface(new MyVehiclesList.WebAppInterface2(this), "Android");

    // enable JS
    WebSettings webSettings = myWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    String d = getResources().getString( R.string.defaultWebViewHTML );

    String url = "https://maps-portal.example/mobile/mymapitemslist/?secret=YOUR_SECRET";
    if (requestPostId != null && requestPostId > 0) {
      url += "&request_post_id=" + requestPostId;
    }

    if (vehicleID != null && vehicleID > 0) {
      url += "&vehicle_id=" + vehicleID;
    }

    // add token
    MyApplication state = (MyApplication) getApplicationContext();

    Integer userId = state.getCurrentUserId();
    String userToken = state.getUserToken();
    Integer isAnon = state.isUserAnonymous();

    url += "&forceAndroidLang=" + state.getUserLanguage();

    // The user counts as logged in only if the id is non-null and non-zero, the token is non-null
    // and non-empty, and the anonymous flag is not 1. Otherwise the page is asked to log out.
    if (userId != null &&
            userToken != null &&
            ! userId.equals(0) &&
            ! userToken.isEmpty() &&
            isAnon != 1
            ) {
      url += "&token=" + userToken + "&accessToken=" + userToken;
    }
    else {
      url += "&forcelogout=1";
      // logged out, clear webview cache
      myWebView.clearCache(true);
      myWebView.clearHistory();
    }

    // the access token is left out of the log
    Log.v( "XXXXX", "XXXXX MyMapItemsList url 1: " + url.split("&token=")[0] );
    // Placeholder HTML from resources fills the view until loadUrl replaces it with the remote
    // page.
    myWebView.loadData( d, "text/html; charset=UTF-8", "UTF-8" );
    myWebView.loadUrl( url );
  }

  @Override
  public void onResume() {
    super.onResume();

    myActivity = this.getBaseContext();

    if (firstResume) {
      firstResume = false;
    }
    else {
      // Every resume after the first refetches the list, so changes made on other screens show up
      // when the user returns.
      reloadList();
    }
  }

  // call Login Activity
  void callLoginAct()
  {
    Intent intent = new Intent(this, Login.class);
    startActivity(intent);
  }

  /**
   * The argument is ignored; it only forwards to reloadList.
   */
  public void doRefreshList(String t) {
    reloadList();
  }

  public void reloadList() {
    // Seconds since the epoch; for example, 12345678 ms becomes "12345". The ts parameter makes
    // each reload URL differ from the last one.
    Long tsLong = System.currentTimeMillis()/1000;
    String ts = tsLong.toString();
    // The view, chrome client and bridge are set up again on each reload, repeating what onCreate
    // did.
    myWebView = (WebView) findViewById( R.id.webView );
    myWebView.setWebChromeClient( new MyWebChromeClient() );
    myWebView.addJavascriptInterface(new MyVehiclesList.WebAppInterface2(this), "Android");

    // enable JS
    WebSettings webSettings = myWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    String d = getResources().getString( R.string.defaultWebViewHTML );

    // Unlike onCreate, this URL carries no request_post_id or vehicle_id, so a reload shows the
    // plain list.
    String url = "https://maps-portal.example/mobile/mymapitemslist/?ts="+ts+"&secret=YOUR_SECRET";

    // add token
    MyApplication state = (MyApplication) getApplicationContext();

    Integer userId = state.getCurrentUserId();
    String userToken = state.getUserToken();
    Integer isAnon = state.isUserAnonymous();

    url += "&forceAndroidLang=" + state.getUserLanguage();

    if (userId != null &&
            userToken != null &&
            ! userId.equals(0) &&
            ! userToken.isEmpty() &&
            isAnon != 1
            ) {
      url += "&token=" + userToken + "&accessToken=" + userToken;
    }
    else {
      url += "&forcelogout=1";
    }

    // the access token is left out of the log
    Log.v("XXXXX", "XXXXX MyMapItemsList url 2: " + url.split("&token=")[0]);
    myWebView.loadData( d, "text/html; charset=UTF-8", "UTF-8" );
    myWebView.loadUrl( url );
  }

  public void doFinish() {
    finish();
    // finishActivity(0) also finishes any activity this one started with request code 0.
    finishActivity( 0 );
  }

  private void buildAlertMessageNoGps() {
    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    // The dialog cannot be dismissed with Back; "Yes" opens the system location settings and "No"
    // just closes it.
    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
              }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
              }
            });
    final android.app.AlertDialog alert = builder.create();
    alert.show();
    Log.v("XXXX4", "XXXX4: alert.show @ buildAlertMessageNoGps");
  }

  /**
   * Web chrome client for logging JavaScript errors
   */
  class MyWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
      Utils.logError("mymapitems", "reloadList: " +
              String.format("%s @ %d: %s", cm.message(),
                      cm.lineNumber(), cm.sourceId()),
              null);

      // Returning true marks the console message as handled after it has been forwarded to
      // Utils.logError.
      return true;
    }
  }

  /**
   * Page scripts call these methods, and WebView runs them off the UI thread; that is why
   * refreshVehicleList posts its work with runOnUiThread.
   */
  public class WebAppInterface2 {
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface2(Context c) {
      mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
      Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void navBack() {
      doFinish();
    }

    @JavascriptInterface
    public void refreshVehicleList() {
      // The reload touches the WebView, which must be used from the UI thread, so it is posted
      // there.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          doRefreshList("");
        }
      });
    }

    @JavascriptInterface
    public void gotoLoginView() {
      callLoginAct();
    }

    @JavascriptInterface
    public String gpsEnabledCheck()
    {
      LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
      // Returns the string "0" after showing the enable-GPS dialog, or "1" when the GPS provider
      // is on.
      if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // gps_enabled = false
        buildAlertMessageNoGps();
        return "0";
      }
      else {
        return "1";
      }
    }

    @JavascriptInterface
    public String getGpsLocation()
    {
      LatLng loc = null;
      String country = "";
      String fullAddress = "";

      try {
        // Uses only the last known position from Utils; no new fix is requested.
        loc = Utils.getLastKnownPosition();

        if (loc != null) {
          Geocoder gc = new Geocoder(myActivity);
          // Asks for at most one address. If none comes back, get(0) throws, the generic catch
          // below logs it, and the response still holds the coordinates with an empty country and
          // address.
          List<Address> addresses = gc.getFromLocation(loc.latitude, loc.longitude, 1);
          int addrLines = addresses.get(0).getMaxAddressLineIndex();

          // getMaxAddressLineIndex returns the last index, so it is included
          for (int i = 0 ; i <= addrLines ; i++) {
            // Lines are joined with ", " and no separator before the first; lines "1 Main St" and
            // "Town" give "1 Main St, Town".
            fullAddress += (i < 1 ? "" : ", ") + addresses.get(0).getAddressLine(i);
          }

          country = addresses.get(0).getCountryCode();
        }
      } catch (IOException e) {
        Log.v("XXXXXXXee", "XXXXXXXee MyMapList - webView getGpsLocation IOException" +  e.getMessage());
        Utils.logError("mymapitemslist", "WebAppInterface2::getGpsLocation IOException", e);
      } catch (Exception e) {
        Log.v("XXXXXXXee", "XXXXXXXee MyMapList - webView getGpsLocation Exception" +  e.getMessage());
        Utils.logError("mymapitemslist", "WebAppInterface2::getGpsLocation Exception", e);
      }

      String response = "";
      if (loc != null) {
        // The format is "lat,lng,country::address"; for example, 48.5, 2.25, "FR" and "1 Main St,
        // Town" give "48.5,2.25,FR::1 Main St, Town". With no location the page gets an empty
        // string.
        response = Double.toString(loc.latitude) + "," +
                Double.toString(loc.longitude) + "," +
                country + "::" + fullAddress;
      }
      else
      {
        // we got null location response - log it
        Utils.logError("mymapitemslist", "WebAppInterface2::getGpsLocation GOT location null", null);
      }
      return response;
    }
  }
}

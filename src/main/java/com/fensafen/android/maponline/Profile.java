/*
 * Shows the user's profile page in a WebView and bridges page actions back to the app through a
 * JavaScript object named "Android". Each load builds a URL from portalPage(), a seconds
 * timestamp, the user language and either the stored token or a logout flag, all from
 * MyApplication. The page can reload itself, close the screen, log the user out, or pass a new id
 * and token that log the app in before the screen closes.
 */
package com.fensafen.android.maponline;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.fensafen.android.maponline.utils.Utils;

public class Profile extends MyActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // hide title bar - needs to be called before setContentView
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview);

    reloadWebView();
  }

  public void doFinish() {
    finish();
    finishActivity( 0 );
  }

  /**
   * Called by onCreate, the refresh menu item and the page's refreshProfile. Each call sets up the
   * chrome client and bridge again before loading a fresh URL.
   */
  public void reloadWebView() {
    WebView myWebView = (WebView) findViewById( R.id.webView );
    myWebView.setWebChromeClient( new MyWebChromeClient() );

    // enable JS
    WebSettings webSettings = myWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

    Long tsLong = System.currentTimeMillis()/1000;
    String ts = tsLong.toString();

    // The path segment comes from portalPage(), so overriding that method points this same loading
    // code at a different portal page.
    String url = "https://maps-portal.example/mobile/" + portalPage() + "/?ts="+ts+"&secret=YOUR_SECRET";

    MyApplication state = (MyApplication) getApplicationContext();

    Integer userId = state.getCurrentUserId();
    String userToken = state.getUserToken();
    Integer isAnon = state.isUserAnonymous();

    url += "&forceAndroidLang=" + state.getUserLanguage();

    // Same login test as the map items list: non-null, non-zero id, non-empty token and anonymous
    // flag not 1. Unlike that screen, the logged-out branch clears no cache.
    if (userId != null &&
            userToken != null &&
            ! userId.equals(0) &&
            ! userToken.isEmpty() &&
            isAnon != 1
            ) {
      // add token
      url += "&token=" + userToken + "&accessToken=" + userToken;
    }
    else {
      url += "&forcelogout=1";
    }

    myWebView.loadUrl( url );
  }

  protected String portalPage() {
    return "profile";
  }

  public void loginAppByTokenAndId(String _id, String _token) {
    MyApplication state = (MyApplication) getApplicationContext();
    // Integer.parseInt throws NumberFormatException for a non-numeric id, in which case no login
    // happens and the screen is not closed.
    state.loginUserByTokenAndId(Integer.parseInt(_id), _token);

    doFinish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_login, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed without any action.
      return true;
    }
    else if (id == R.id.action_refresh_login) {
      reloadWebView();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

    void logoutAction()
    {
      Toast.makeText(getBaseContext(), "You are logged out", Toast.LENGTH_LONG).show();

      /**
       * remove cookies
       */
      try {
        // On API 21 and later the asynchronous removeAllCookies is used with no callback; older
        // releases use the deprecated synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance().removeAllCookies(null);
        } else{
          // below Android 5.0
          CookieManager.getInstance().removeAllCookie();
        }
      } catch(Exception e) {
        Utils.logError("mymapitemslist", "logoutAction Exception", e);
      }

      MyApplication state = (MyApplication) getApplicationContext();
      // The session is cleared in MyApplication only after the cookies, and the screen then
      // closes.
      state.logoutUser();
      finish();
    }

  /**
   * Web chrome client for logging JavaScript errors
   */
  class MyWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
      Utils.logError("profile", "reloadWebView: " +
              String.format("%s @ %d: %s", cm.message(),
                      cm.lineNumber(), cm.sourceId()),
              null);

      return true;
    }
  }

  public class WebAppInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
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
    public void refreshProfile() {
      // refresh profile data
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reloadWebView();
        }
      });
    }

    @JavascriptInterface
    public void logUserOut() {
      // Runs logoutAction directly on the bridge thread, not through runOnUiThread.
      logoutAction();
    }

    @JavascriptInterface
    public void loggedIn(String _id, String _token) {
      // Both values arrive as strings from the page; the id is parsed to an int in
      // loginAppByTokenAndId.
      loginAppByTokenAndId(_id,_token);
    }

  }
}

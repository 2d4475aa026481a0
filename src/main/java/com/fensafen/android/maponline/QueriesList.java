/*
 * Shows an orders-and-requests page in a WebView and lets the page's JavaScript call back into
 * this activity. onCreate and reloadList each build the page URL from the user state held by
 * MyApplication. They add token parameters only for a logged-in, non-anonymous user and a
 * forcelogout flag otherwise, then load a default HTML string before the URL. The inner
 * WebAppInterface2 is exposed to the page; its methods move onto the UI thread to close the
 * screen, reload the list, open the login screen or show a GPS prompt, and one returns the last
 * known position with a geocoded address. Every resume after the first reloads the list.
 */
package com.fensafen.android.maponline;

import android.annotation.SuppressLint;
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

public class QueriesList extends MyActivity {
	
	/**
	 * Set in onCreate before the page can call any bridge method, and looked up again on each
	 * reloadList call.
	 */
	WebView myWebView = null;
	/**
	 * Context for the Geocoder in getGpsLocation; it is only assigned in onResume, so it is null
	 * until the first resume.
	 */
	Context myActivity = null;
	/**
	 * Lets onResume skip a reload on the first resume, which directly follows onCreate that has
	 * just loaded the page.
	 */
	Boolean firstResume = true;
	
	@Override
	@SuppressLint({ "SetJavaScriptEnabled" })
	public void onCreate(Bundle savedInstanceState) {
	    // The no-title feature is requested before super.onCreate and setContentView, since window
	    // features must be set before content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.webview);
	    
	    // get extra values from the intent
	    Integer requestId = null;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// getInt returns 0 when the key is absent, and the checks below treat 0 the same as no
        	// id.
        	requestId = extras.getInt("EXTRA_OPEN_REQUEST_ID");
        }
	    Integer loadOrderRequestByPostId = null;
   		if(extras!=null) {
    		loadOrderRequestByPostId = extras.getInt("loadOrderRequestByPostId");
    	}
	    
	    
	    myWebView = (WebView) findViewById(R.id.webView);
	    myWebView.setWebChromeClient(new MyWebChromeClient());
        
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // The same bridge methods are reachable from page JavaScript as both window.Android and
        // window.Android2.
        myWebView.addJavascriptInterface(new WebAppInterface2(this), "Android");
        myWebView.addJavascriptInterface(new WebAppInterface2(this), "Android2");
		
        String mydata = this.getResources().getString(R.string.defaultWebViewHTML);
        String url = "https://logisticsmap.example/mobile/ordersandrequests/?secret=YOUR_SECRET"; 
 
        // Example: extras with loadOrderRequestByPostId 12 and EXTRA_OPEN_REQUEST_ID 5 append
        // &request_post_id=12 and then &open_request_id=5.
        if(loadOrderRequestByPostId!=null && loadOrderRequestByPostId>0) {
			url = url + "&request_post_id="+loadOrderRequestByPostId; 
        }
        
        if(requestId != null && requestId > 0) {
        	url = url + "&open_request_id="+requestId;
        }
        
        MyApplication appState = ((MyApplication)getApplicationContext());
    	
	    Integer uid = appState.getCurrentUserId();
	    String token = appState.getUserToken();
	    Integer ano = appState.isUserAnonymous();
    	// force language setting
    	url = url+"&forceAndroidLang="+appState.getUserLanguage();
   	
    	// The session counts as logged in only when the user id is non-zero, the token is
    	// non-empty and the anonymous flag is not 1; ano is unboxed here, so it must not be null.
    	if(uid != null && token != null && !uid.equals(0) && !token.isEmpty() && ano.intValue() != 1) {  
		    url = url+"&token="+token+"&accessToken="+token;
    	} else {
    	    // WebView appears to cache stuff, kill cache and history!
    	    url = url+"&forcelogout=1";
    	    myWebView.clearCache(true);
    	    myWebView.clearHistory();
    	}
    	
    	// The token pair is cut from the logged text by removing exactly the substring that was
    	// appended above.
    	Log.v("XXXXX", "XXXXX MyMapItemsList url 1: "+ url.replace("&token="+token+"&accessToken="+token, ""));
	    
	    // The placeholder HTML from resources shows first, and loadUrl then replaces it with the
	    // remote page.
	    myWebView.loadData(mydata, "text/html; charset=UTF-8", "UTF-8");
	    myWebView.loadUrl(url);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		this.myActivity = getBaseContext();
		
		// Later resumes, such as coming back from the login screen, rebuild the URL so a changed
		// login state reaches the page.
		if(firstResume == true) {
			firstResume = false;
		} else {
			// reload list
			reloadList();
		}
	} 
	
	
	void callLoginAct() {
	    Intent intent = new Intent(this, Login.class);
	    startActivity(intent);
	}
	
	/**
	 * messageId is ignored; the bridge refresh methods pass an empty string.
	 */
	public void doRefreshList(String messageId) {
		reloadList();
	}
	  
	public void reloadList() {

		// Seconds since the epoch go into the ts parameter, so each reload requests a distinct
		// URL.
		@SuppressWarnings("boxing")
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();

		myWebView = (WebView) findViewById(R.id.webView);
	    myWebView.setWebChromeClient(new MyWebChromeClient());
        
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		
        myWebView.addJavascriptInterface(new WebAppInterface2(this), "Android");
        myWebView.addJavascriptInterface(new WebAppInterface2(this), "Android2");
		
        String mydata = this.getResources().getString(R.string.defaultWebViewHTML);
        // Unlike onCreate, this URL carries no request id extras, and the logged-out branch sends
        // forcelogout without clearing the WebView cache or history.
        String url = "https://logisticsmap.example/mobile/ordersandrequests/?ts="+ts+ "&secret=YOUR_SECRET";
        
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	
	    Integer uid = appState.getCurrentUserId();
	    String token = appState.getUserToken();
	    Integer ano = appState.isUserAnonymous();
	    // force language setting
	    url = url+"&forceAndroidLang="+appState.getUserLanguage();

	    if(uid != null && token != null && !uid.equals(0) && !token.isEmpty() && ano.intValue() != 1) {  
		    url = url+"&token="+token+"&accessToken="+token;
	    } else {
		    url = url+"&forcelogout=1";
	    }
	    
	    
	    Log.v("XXXXX", "XXXXX MyMapItemsList url 2: "+ url.replace("&token="+token+"&accessToken="+token, ""));
    	
	    myWebView.loadData(mydata, "text/html; charset=UTF-8", "UTF-8");
	    myWebView.loadUrl(url);
	}
	
	
	/**
	 * Methods marked JavascriptInterface are called on a WebView background thread, which is why
	 * those touching the activity post their work with runOnUiThread.
	 */
	public class WebAppInterface2 {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface2(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    @JavascriptInterface
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }

	    /** Close this screen */
	    @JavascriptInterface
	    public void navBack() {
	    	QueriesList.this.runOnUiThread(new Runnable() {
			     public void run() {
			    	QueriesList.this.doFinish();
			     }
	    	});
	    }

	   @JavascriptInterface
	   public void refreshVehicleList() {
		   // refreshVehicleList and refreshList behave the same: both reload the whole page on the
		   // UI thread.
		   QueriesList.this.runOnUiThread(new Runnable() {
		     public void run() {
		    	 QueriesList.this.doRefreshList("");
		     }
		   });
	   }

	   @JavascriptInterface
	   public void refreshList() {
		   QueriesList.this.runOnUiThread(new Runnable() {
		     public void run() {
		    	 QueriesList.this.doRefreshList("");
		     }
		   });
	   }
	   
	   @JavascriptInterface
	   public void gotoLoginView() {
	       QueriesList.this.runOnUiThread(new Runnable() {
	         public void run() {
	        	 QueriesList.this.callLoginAct();
	         }
	       });
	   }
	   
	   
// gpsEnabledCheck
	   
	   @JavascriptInterface
	   public String gpsEnabledCheck() {
		   // Returns "1" when the GPS provider is on; otherwise it returns "0" at once while the
		   // enable-GPS dialog is queued on the UI thread.
		   String isEnabled = "";
		   final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
	       if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	    	   isEnabled = "0";
		       QueriesList.this.runOnUiThread(new Runnable() {
			       public void run() {
						buildAlertMessageNoGps();
			       }
		       });
	       } else {
	    	   isEnabled = "1";
	       }
    	   
	       return isEnabled;
	   }
	   

	   
	   @JavascriptInterface
	   public String getGpsLocation() {
		   LatLng curLoc = null;
		   String countryCode = "";
		   String fulladdy = "";
		   
		   // Asks the Geocoder for at most one address near the last known position and joins its
		   // lines with commas; any failure leaves the address empty but keeps the coordinates.
		   try {
			   curLoc = Utils.getLastKnownPosition();
			   // look up the address of the current position
			   if(curLoc != null) {
			       Geocoder gc = new Geocoder(myActivity);
			   
				   List<Address> addresses = gc.getFromLocation(curLoc.latitude, curLoc.longitude, 1);
				   // getMaxAddressLineIndex is the last index, so the loop below is inclusive; an
				   // empty result list throws here and is caught below.
				   int allAddressPartsCount = addresses.get(0).getMaxAddressLineIndex();
		
				   for(int i=0;i<=allAddressPartsCount;i++){
					   fulladdy = fulladdy + ((i<1) ? "" : ", ") + addresses.get(0).getAddressLine(i) ;
				   }
				   countryCode = addresses.get(0).getCountryCode();
			   }
		   } catch (IOException e) {
			   Log.v("XXXXXXXee", "XXXXXXXee MyMapList - webView getGpsLocation IOException"+e.getMessage());
			   Utils.logError("mymapitemslist", "WebAppInterface2::getGpsLocation IOException", e);
		   } catch (Exception e) {
			   Log.v("XXXXXXXee", "XXXXXXXee MyMapList - webView getGpsLocation Exception"+e.getMessage());
			   Utils.logError("mymapitemslist", "WebAppInterface2::getGpsLocation Exception", e);
		   }
		   String loc = "";
		   if(curLoc != null) {
			   // Format is lat,lng,country::address, e.g. 52.5,13.4,DE::Main St 1, Springfield; an
			   // empty string tells the page no position was known.
			   loc = Double.toString(curLoc.latitude)+","+Double.toString(curLoc.longitude)+","+countryCode+"::"+fulladdy;
		   } else {
			   loc = "";
			   Utils.logError("mymapitemslist", "WebAppInterface2::getGpsLocation GOT location null", null);
		   }
		   return loc;
	   }
	   
	    
	}  // END WebAppInterface2
	
	
	public void doFinish() {
		this.finish();
		// finishActivity(0) also finishes any activity this one started with request code 0.
		this.finishActivity(0);
	}
	
	
	
	/**
	 * Uses this activity as the dialog context, so it must run on the UI thread; the dialog cannot
	 * be dismissed by back or an outside tap, only by its two buttons.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder( this );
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
	    final AlertDialog alert = builder.create();
	    alert.show();
	    Log.v("XXXX4", "XXXX4: alert.show @ buildAlertMessageNoGps");
	}
	
	class MyWebChromeClient extends WebChromeClient {
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	    	// Every console message from the page goes to Utils.logError with its line and source;
	    	// returning true marks it as handled.
	    	Utils.logError("queries", "console.log: " + String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()), null);
	        return true;
	    }
	}
	
}

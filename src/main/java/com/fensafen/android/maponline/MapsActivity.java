/*
 * Shows a map of vehicle markers for the area on screen, grouped by the maps utility library's
 * ClusterManager, with an account menu, a filter dialog, a GPS-broadcast toggle and a directions
 * dialog. refreshData copies the camera into currentBounds and starts a TaskDataLoader, which
 * builds a filter string from the three show flags, fetches markers off the main thread and passes
 * them to setData; setData ends one progress-loader count and rebuilds the clusters in addItems.
 * Each visible refresh also starts at most one WaitMapRefreshActivityTask, whose completion calls
 * refreshData again, so markers reload about every ten seconds or on a forced update until onPause
 * clears activityVisible. A marker tap first records the item in clickedClusterItem, then the info
 * window adapter opens a dialog built from that item and stores the marker for the directions
 * dialog.
 */
package com.fensafen.android.maponline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.fensafen.android.maponline.app.ChocoApi;
import com.fensafen.android.maponline.lg.MapBounds;
import com.fensafen.android.maponline.lg.MapObject;
import com.fensafen.android.maponline.lg.Vehicle;
import com.fensafen.android.maponline.utils.Utils;

import java.util.ArrayList;

public class MapsActivity extends FragmentActivity implements ClusterManager.OnClusterClickListener<MapObject>, ClusterManager.OnClusterInfoWindowClickListener<MapObject>, ClusterManager.OnClusterItemClickListener<MapObject>, ClusterManager.OnClusterItemInfoWindowClickListener<MapObject> {
	/**
	 * Per instance, so a destroyed map's pending refresh does not see a newer map's flag; it is set
	 * in onResume and cleared in onPause.
	 */
	private boolean 					activityVisible = false;
	/**
	 * Null until setUpMapIfNeeded gets it from the map fragment; once it is set, later calls to
	 * that method reload markers instead of setting the map up again.
	 */
	private GoogleMap 					mMap;
	/**
	 * Latest non-null list delivered by setData; addItems rebuilds every cluster item from it and,
	 * while it is null, only reclusters.
	 */
	private ArrayList<MapObject> 		markersList;	
	/**
	 * Read only in setUpMap to decide whether to start the progress loader; nothing in this class
	 * sets it to false.
	 */
	private boolean 					loadingFirstTime = true;	
	/**
	 * Cached result of appState.vehicleListImagesLoaded(), refreshed by appIconsDownloaded and at
	 * the start of every refreshData.
	 */
	private boolean 					vehicleListImagesLoadedDone = false;
	// Declare a variable for the cluster manager.
	private ClusterManager<MapObject> mClusterManager;

	private View mGhost;
	/**
	 * Acts as a 0/1 guard: 1 while a WaitMapRefreshActivityTask is pending, so refreshData starts
	 * at most one timer; the task's onPostExecute resets it to 0 just before calling refreshData
	 * again.
	 */
	private int refreshedStarted = 0;
	public UpdateMarkerInfoWindowTask updateMarkerInfoWindowTask = null;

	
	/**
	 * Camera snapshot taken by refreshData and read by TaskDataLoader on its worker thread. It is
	 * null until the camera is first read, and it keeps its previous value when reading the camera
	 * throws.
	 */
	public MapBounds 		currentBounds = null;
	/**
	 * Number of outstanding loads that keep the progress bar visible; globalLoaderStart increments
	 * it and globalLoaderEnd decrements it, clamping at zero.
	 */
	public Integer 			globalLoaders = 0;
	/**
	 * Built on the first callFilterMapDialog and reused afterwards, so its dismiss listener is
	 * attached only once.
	 */
	AlertDialog 			filterDialog = null;
	private Cluster<MapObject> 		clickedCluster;
	/**
	 * Set by the item click listener installed in setUpClusterer before the map asks for the info
	 * window; getInfoWindow and the order button read its text, pid and ordering fields.
	 */
	private MapObject 		clickedClusterItem;


	// map filtering!	
	public Boolean  showConstruction = true;
	/**
	 * Along with showConstruction and showTrucks, written from the filter dialog by checkbox index
	 * and read by TaskDataLoader on a worker thread to build the filter string. All three start
	 * enabled.
	 */
	public Boolean 	showTaxis 		 = true;
	public Boolean 	showTrucks       = true;	
	/**
	 * While false, appTranslated asks the application to load translations whenever it runs and
	 * the language is ready.
	 */
	public Boolean 	actTranslated	= false;

	
	
	
    /**
     * The last marker handed to the info window adapter. The directions dialog uses its position
     * as the destination, and UpdateMarkerInfoWindowTask re-shows its window.
     */
    private Marker myGlobalMarker;
	
	
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_maps);
               
		// Runs before onResume, so the refreshData that map setup triggers is skipped while
		// activityVisible is still false. The first actual fetch happens when onResume calls
		// setUpMapIfNeeded again.
		setUpMapIfNeeded();
        
        // The menu button shows the same account menu as the hardware menu key handled in
        // onKeyDown.
        final Button buttonMainMenu = (Button) findViewById(R.id.btnMainMenu);
        buttonMainMenu.setOnClickListener(
            new View.OnClickListener() {                
                public void onClick(View v) {                    
                	showMenuDialog(); 
                }
            }
        );
        
        // Tapping the filter button opens the filter dialog; markers reload only when that dialog
        // is dismissed.
        final Button btnFilter = (Button) findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(
            new View.OnClickListener() {                
                public void onClick(View v) {                
                	// call filteringDialog
                	callFilterMapDialog();
                }
            }
        );
        
        // Sets the GPS button icon from the application's broadcasting state and wires the button
        // as a toggle.
        createGpsButton();
        appIconsDownloaded();        
        
    	// REGISTRATION 
        if (checkPlayServices()) {
            // Start IntentService to register this application.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // Started only when checkPlayServices reports SUCCESS; otherwise that method has
            // already shown either a fix dialog or a toast.
            startService(intent);
        }


    }
    
    /**
     * Opens a full-screen dialog with a web directions page. A null origin is replaced by the last
     * known device position and a null destination by myGlobalMarker's position. If the last
     * position cannot be read, the error is logged and the origin stays empty.
     */
    public void showDrivingDirectionsDialog(LatLng dirFrom, LatLng dirTo) {

    	String dfrom = "";
    	if (dirFrom == null ) {
    		try {
    			LatLng x = Utils.getLastKnownPosition();
    			dfrom    = Double.toString(x.latitude) + "," + Double.toString(x.longitude);
    		} catch (Exception ex) {
            	Utils.logError("maps","showDrivingDirectionsDialog Exception", ex);	    			
    		}
    	}
    	
    	String dto = "";
    	if (dirTo == null ) {    		
			// Depends on the info window adapter having run, because that adapter is the only code
			// that sets myGlobalMarker.
			LatLng x = myGlobalMarker.getPosition();
			dto = Double.toString(x.latitude) + "," + Double.toString(x.longitude);
    	}
    	
		final MyApplication appState = ((MyApplication)this.getApplicationContext());
    	String msgClose = "Close";
    	// The English text doubles as the key into appTranslations; the English text is used only
    	// when the translation map itself is null.
    	if (appState.appTranslations!=null) {
    		msgClose = appState.appTranslations.get(msgClose);    		
    	}
    	
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is created from the builder straight away, so the button and the content view
		// are set on the AlertDialog itself.
		AlertDialog ddDialog = builder.create();		
                
		ddDialog.setButton(AlertDialog.BUTTON_POSITIVE,msgClose , new DialogInterface.OnClickListener() {
    	    @Override
    		public void onClick(DialogInterface dialog,int id) {
    	    	dialog.dismiss();
    	   }
    	});		
		
		// Short ISO language code, passed as the page's language parameter.
		String language = appState.getUserLanguageIsoShort();
		
		LayoutInflater inflater = getLayoutInflater();
		View lcv = inflater.inflate(R.layout.directions, null);
        WebView webViewTmp = (WebView) lcv.findViewById(R.id.directionsWebView);
        
        webViewTmp.getSettings().setJavaScriptEnabled(true);   
        
        // A plain WebViewClient makes the WebView load the page and its links itself instead of
        // handing them to another app.
        webViewTmp.setWebViewClient(new WebViewClient());
                
        // Each point is written as latitude and longitude joined by a comma; for example, a
        // position at 10.5, 20.25 becomes "10.5,20.25".
        webViewTmp.loadUrl( "https://www.google.com/maps?saddr=" + dfrom + "&daddr=" + dto+ "&sensor=false&hl=" + language);        
        Log.v("XXXX4" ,"XXXX4: language used: " + language);

        ddDialog.setView(lcv);          

        ddDialog.show();        
        
        // Window attributes are changed after show(), when the dialog window is set up. Only width
        // and height are overridden on a copy of the current attributes, which makes the dialog
        // fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(ddDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;        
        ddDialog.getWindow().setAttributes(lp);             
    }
    

    
	public void createGpsButton() {
        // gps button and state setting
        final Button myGpsButton = (Button) findViewById(R.id.btnGpsUpdatesStatus);
        
        final MyApplication appState = ((MyApplication)this.getApplicationContext());
        
        // Only the broadcasting state sets an icon here; otherwise the button keeps the drawable
        // from its layout.
        if (appState.gpsUpdateToServer) {
            myGpsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps_receiving_white_small, 0, 0, 0);
        }
        
        myGpsButton.setOnClickListener(
	            new View.OnClickListener() {                
	                public void onClick(View v) {              
	                	final MyApplication appState = ((MyApplication)MapsActivity.this.getApplicationContext());
	                	
		            	String msg = "Please log in to start location updates";
		            	if (appState.appTranslations!=null) {
		            		msg = appState.appTranslations.get(msg);
		            	}
	                    
	                	// The location manager is needed only by the third branch below, to see
	                	// whether the GPS provider is switched on.
	                	LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
	                	
	                	// The branches are checked in this order: a user id below 1 shows a toast;
	                	// active broadcasting is stopped; a disabled GPS provider opens the
	                	// settings prompt; otherwise broadcasting starts. The icon changes only in
	                	// the two branches that change the broadcasting state.
	                	if (appState.getCurrentUserId() < 1) { // user must be logged in
	                		Toast.makeText(getBaseContext(), msg ,  Toast.LENGTH_LONG).show();	                		
	                	} else if (appState.gpsUpdateToServer) {
	                		appState.endBroadcastingGps();
	                		myGpsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps_disconnected_white_small, 0, 0, 0);
	                	} else if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	                	    buildAlertMessageNoGps();
	                	} else {
	                		myGpsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps_receiving_white_small, 0, 0, 0);
	                		appState.startBroadcastingGps();
	                	}	                		                      
	                   
	                }
	            }
		 );		
	}
	
	

    /**
     * Yes/no prompt shown when the GPS provider is off. Yes opens the system location settings
     * screen, and No only closes the prompt. Nothing here starts broadcasting when the user comes
     * back, so the GPS button has to be tapped again.
     */
    private void buildAlertMessageNoGps() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	final MyApplication appState = ((MyApplication)MapsActivity.this.getApplicationContext());
    	
    	String msg = "Your GPS seems to be disabled, do you want to enable it?";
    	String msgYes = "Yes";
    	String msgNo = "No";
    	if (appState.appTranslations!=null) {
    		msg = appState.appTranslations.get(msg);
    		msgYes = appState.appTranslations.get(msgYes);
    		msgNo = appState.appTranslations.get(msgNo);
    	}
    			
    	// The prompt is not cancelable, so the back key cannot dismiss it and the user must choose
    	// one of the two buttons.
    	builder.setMessage(msg)
    	       .setCancelable(false)
    	       .setPositiveButton(msgYes, new DialogInterface.OnClickListener() {
    	           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
    	                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    	           }
    	       }).setNegativeButton(msgNo, new DialogInterface.OnClickListener() {
    	            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    	
      Log.v("XXXX4" ,"XXXX4: alert.show @ buildAlertMessageNoGps");
    }

    
    
    

    /**
     * Builds the multi-choice filter dialog on first use and reuses it afterwards. Each checkbox
     * tap updates its flag at once, but markers are reloaded only when the dialog is dismissed.
     */
    public void callFilterMapDialog() {
    	if (filterDialog == null) {
    		
    		 final MyApplication appState = ((MyApplication)this.getApplicationContext());
    		 
    		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		 
    		 // This item order sets the indexes that setMapFilterSelected and the setItemChecked
    		 // calls below use: 0 is trucks, 1 is taxis, 2 is construction. The translated array
    		 // keeps the same order.
    		 CharSequence items[] = new CharSequence[] {"Trucks", "Taxis", "Construction equipment"};
    		 
    		 // translations 
    		 if (appState.appTranslations!=null) {
    			 builder.setTitle(appState.appTranslations.get("Filter by"));
    			 
    			 items = new CharSequence[] {
    					 appState.appTranslations.get("Trucks")					 
    					,appState.appTranslations.get("Taxis")
    					,appState.appTranslations.get("Construction equipment")	 
    			 };
    		 }  
    		 
    		 // No initial checked array is passed; the checks are copied from the three flags each
    		 // time the dialog opens.
    		 builder.setMultiChoiceItems(items, null,
    		                new DialogInterface.OnMultiChoiceClickListener() {
    		         public void onClick(DialogInterface dialog, int which,
    		                 boolean isChecked) {

    		        	 setMapFilterSelected(which,isChecked);
    		         }
    		 });

    		 filterDialog = builder.create();
    		 // Any dismissal reloads the markers with the current flags. The globalLoaderStart
    		 // here is matched by the globalLoaderEnd in setData once the load finishes.
    		 filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    	    	 public void onDismiss(DialogInterface dialogInterface) {
    				globalLoaderStart();
    		    	refreshData();
    	    	 }
    	 	}); 
    	}
    	
        if (filterDialog != null) {        	
        	
        	// The flags are copied into the list by index before and again after show(), so the
        	// list on screen matches the current flags.
        	filterDialog.getListView().setItemChecked(0,showTrucks);
        	filterDialog.getListView().setItemChecked(1,showTaxis);
        	filterDialog.getListView().setItemChecked(2,showConstruction);        	

        	filterDialog.show();

        	filterDialog.getListView().setItemChecked(0,showTrucks);
        	filterDialog.getListView().setItemChecked(1,showTaxis);
        	filterDialog.getListView().setItemChecked(2,showConstruction);
         }
    }

    
    
    /**
     * Maps a checkbox index to its flag and ignores indexes outside 0 to 2. Only the flag changes
     * here; the reload happens when the dialog is dismissed.
     */
    public void setMapFilterSelected(int selected, Boolean checked) {
    	if (selected==0) showTrucks =checked;
    	if (selected==1) showTaxis  =checked;
    	if (selected==2) showConstruction =checked;
    }
    
    
    
    
    
    
    
    

    /**
     * The hardware menu key opens the account menu and consumes the event; every other key goes to
     * the default handling.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_MENU:            	
            	showMenuDialog();
            	return true;
        }

        return super.onKeyDown(keycode, e);
    }
    
    
    
    /**
     * Picks one of three item lists from the account state: anonymous, logged in, or logged out.
     * In each click handler, the item index follows the order of the matching array.
     */
    public void showMenuDialog() {
        final MyApplication appState = ((MyApplication)this.getApplicationContext());
        
    	String msg1 = "Logout";
    	String msg2 = "Login";
    	String strProfile = "Profile";
    	String strVehcles = "My vehicles";
    	String strQueries = "Queries";
    	
        if (appState.appTranslations!=null) { 
            msg1 = appState.appTranslations.get(msg1);
        	msg2 = appState.appTranslations.get(msg2);
        	strProfile = appState.appTranslations.get(strProfile);
        	strVehcles = appState.appTranslations.get(strVehcles);
        	strQueries = appState.appTranslations.get(strQueries);
        }        
    	
    	CharSequence itemsLogged[]          = new CharSequence[] {msg1, strProfile, strVehcles, strQueries};
    	CharSequence itemsLoggedOut[]       = new CharSequence[] {msg2};
    	CharSequence itemsLoggedAnonymous[] = new CharSequence[] {msg2, strQueries}; // for anonymous users
    	
    	Integer uid = appState.getCurrentUserId();
    	String token = appState.getUserToken();
		Integer isAnonymous = appState.isUserAnonymous();

		// The anonymous case is checked first, so an anonymous user who also has an id and a token
		// still gets the login and queries menu.
		if (isAnonymous != null && isAnonymous>0) { // anonymous user
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);			
    		builder.setItems(itemsLoggedAnonymous, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {    				    				    				
    				if (item == 0 ) { // login
    					callLoginAct();
    				}
    				if (item == 1) { // my queries
    					callQueriesList();
    				}
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();    				
    	} else
    		
    	if (uid != null && token != null &&  !uid.equals(0) && !token.equals("") ) { // user logged in. show logout dialog
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);			
    		builder.setItems(itemsLogged, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {    				    				    				
    				if (item == 0 ) { // logout
    					logoutAction();
    				}
    				if (item == 1) { // show profile
    					callProfileAct();
    				}
    				if (item == 2 ) { // my vehicles list action
    					callMyVehiclesList();
    				}
    				if (item == 3 ) { // my queries list action
    					callQueriesList();
    				}
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();    		
    		
    	} else { // user not logged in, show login dialog
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setItems(itemsLoggedOut, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				
    				if (item == 0 ) { // login
    					callLoginAct();  
    				}
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();    				
    	}    
    	
    }
    
    /**
     * Called by the order button in the info window dialog with the pid of the item clicked most
     * recently.
     */
    void startOrderRequestView(Integer pid) {
    	Intent intent = new Intent(this, QueriesList.class);
    	intent.putExtra("loadOrderRequestByPostId", pid);    			      
    	startActivity(intent);    	
    }
    
    
    /**
     * Shows the logout toast first, then clears the WebView cookies, the stored user and the
     * application language.
     */
    void logoutAction() {    
    	
        final MyApplication appState = ((MyApplication)this.getApplicationContext());
    	
    	String msg1 = "You are logged out";    	
        if (appState.appTranslations!=null) {           		
            msg1 = appState.appTranslations.get(msg1);
        }
           
    	Toast.makeText(getBaseContext(),  msg1,  Toast.LENGTH_LONG).show();
        
        try {
	    	// removeAllCookies(callback) exists from API 21 on; older versions use the synchronous
	    	// removeAllCookie. A failure is only logged, and logout continues.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    		CookieManager.getInstance().removeAllCookies(null);
	    	else
	    		CookieManager.getInstance().removeAllCookie();
        } catch (Exception ex) {
        	Utils.logError("maps","logoutAction Exception", ex);
        }
    	
    	// erase previous user s name 	    	
    	appState.logoutUser();    	
    	appState.setupApplicationLanguage();
    }
    
    
    void callProfileAct() {
    	Intent intent = new Intent(this, Profile.class);    	    	
    	startActivity(intent);    	
    }
    
    
    
    void callLoginAct() {
    	Intent intent = new Intent(this, Login.class);    	    	
    	startActivity(intent);    	
    }
    

    
    
    void callQueriesList() {
    	Intent intent = new Intent(this, QueriesList.class);    	
    	startActivity(intent);    	
    }
    
    void callMyVehiclesList() {
    	Intent intent = new Intent(this, MyVehiclesList.class);    	
    	startActivity(intent);    	
    }
    
    
    
    /**
     * Each call must be paired with one globalLoaderEnd. For example, two starts and one end leave
     * the count at 1 and the bar still shown.
     */
    public void globalLoaderStart() {
    	globalLoaders = globalLoaders+1;
    	ProgressBar globalLoader = (ProgressBar)findViewById(R.id.globalLoader);
    	globalLoader.setVisibility(View.VISIBLE);	    	
    }
    
    /**
     * Clamps at zero, so an end without a matching start, such as the setData after a refresh from
     * onResume, hides the bar and leaves the count at 0 instead of making it negative.
     */
    public void globalLoaderEnd () {    	
    	globalLoaders = globalLoaders-1;
		if (globalLoaders < 1) {
			globalLoaders = 0;	    		    			
			ProgressBar globalLoader = (ProgressBar)findViewById(R.id.globalLoader);	
			globalLoader.setVisibility(View.INVISIBLE);	    		
	    }	    	
    }
    

    
    
    public void doInfoWindowUpdate() {    	
    }



    @Override
    protected void onResume() {
    	super.onResume();
    	// Set before setUpMapIfNeeded so that the refreshData it triggers is not skipped.
    	activityVisible = true;
    	
        final MyApplication appState = ((MyApplication)this.getApplicationContext());
        // Hands this activity to the application on every resume.
        appState.myActivityOnResume(this);
        
    	setUpMapIfNeeded();
    	appIconsDownloaded();
    	appTranslated();
    	appStates();
    }
    
    
    protected void appStates() {
    	
        final MyApplication appState = ((MyApplication)this.getApplicationContext());

    	if (appState.clientStateData==null || appState.clientStateData.dataLoaded) {
    	}  	    	    	
    }
    
    
    
    // load translations once the language is loaded
    protected void appTranslated() {    	    	
    	// Asks the application to load translations only when no language-loading task is running
    	// and the language has finished loading. Called from onResume and from every visible
    	// refresh.
    	if (!actTranslated) {
    		
            final MyApplication appState = ((MyApplication)this.getApplicationContext());

    		if (! appState.languageLoadingTaskRunning) {
    			if (appState.languageLoaded) {
    				appState.loadTranslations();
    			}
    		}
    	}
    }
    
    
    
    
    
    
    
    
    protected void appIconsDownloaded() {    	
        Log.v("XXXX4" ,"XXXX4: check appIconsDownloaded from mapsActivity");
        final MyApplication appState = ((MyApplication)this.getApplicationContext());
        // Called from onCreate and onResume; refreshData updates the same field.
        this.vehicleListImagesLoadedDone = appState.vehicleListImagesLoaded();
    }
    
    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly installed) and the
     * map has not already been instantiated.. This will ensure that we only ever call {@link #setUpMap()} once when {@link #mMap} is not null.
     * <p>
     * If it isn't installed {@link SupportMapFragment} (and {@link com.google.android.gms.maps.MapView MapView}) will show a prompt for the user to
     * install/update the Google Play services APK on their device.
     * <p>
     * A user can return to this Activity after following the prompt and correctly
     * installing/updating/enabling the Google Play services. Since the Activity may not have been
     * completely destroyed during this process (it is likely that it would only be stopped or
     * paused), {@link #onCreate(Bundle)} may not be called again so we should call this method in
     * {@link #onResume()} to guarantee that it will be called.
     */
    private void setUpMapIfNeeded() {
    	try {
    		// Do a null check to confirm that we have not already instantiated the map.
    		if (mMap == null) {
    			// Try to obtain the map from the SupportMapFragment.
    			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    			// Check if we were successful in obtaining the map.
    			if (mMap != null) {
    				// Only the first successful call reaches setUpMap; the clusterer and camera
    				// are configured there.
    				setUpMap();
    			}
    		} else {
    			// Later calls find the map already set and reload the markers instead. onResume
    			// relies on this to fetch data after the activity returns to the foreground.
    			refreshData();
    		}

    		mGhost = new View(this);
    		mGhost.setVisibility(View.GONE);
    	} catch (Exception ex) {
      		// Any failure, including a missing map fragment, is logged and reported with a toast
      		// instead of ending the activity.
      		Utils.logError("maps","setUpMapIfNeeded Exception", ex);
            Toast.makeText(getBaseContext(), "Setting up map has failed. Try again",  Toast.LENGTH_LONG).show();
    	}
    }    

    
    /** 
     * This is where we load the data, enable the location layer, move the camera and set up clustering.
     * <p>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
    	
    	LatLng center = null;
		try {
	    	// Failures reading the last position are logged and handled below like a missing
	    	// position.
	    	center = Utils.getLastKnownPosition();
		} catch (Exception ex) {
      		Utils.logError("maps","setUpMap Exception", ex);
        }
        // tallinn default
		if (center == null) {
			// Fixed fallback center, used when no last position is known.
			center = new LatLng(59.4167117, 24.7488827);
		}

        if (loadingFirstTime) {
        	// The loader count started here is ended by the setData of the first load that
        	// completes.
        	globalLoaderStart();
        }
        refreshData();   	
        // Needs location permission at run time; any exception thrown here ends up in the catch
        // block of setUpMapIfNeeded.
        mMap.setMyLocationEnabled(true);        
        // zoomBy adds 13 to the current zoom level instead of setting it. setUpClusterer, called
        // next, positions the camera again with an absolute zoom of 10.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(center));

        // zoom in
        mMap.animateCamera(CameraUpdateFactory.zoomBy(13f));
        
        setUpClusterer();
   }
    
	/**
	 * Returns mMap; setUpClusterer calls it only after setUpMap has found mMap to be non-null.
	 */
	private GoogleMap getMap() {
		return mMap;
	}	    
    
	/**
	 * Centers the camera, creates the cluster manager, sends the map's camera, marker and
	 * info-window events to it, installs the icon renderer and click listeners, then adds any
	 * markers already loaded.
	 */
	private void setUpClusterer() {
	    // Position the map.
		LatLng center = new LatLng(59.4167117, 24.7488827);
		
		try {
	    	center = Utils.getLastKnownPosition();
		} catch (Exception ex) {
			center = new LatLng(59.4167117, 24.7488827);
      		Utils.logError("maps","setUpClusterer Exception", ex);
        }
        
		if (center == null) {
			center = new LatLng(59.4167117, 24.7488827);
		}
		
	    // Unlike the animations in setUpMap, this jumps to the center immediately at an absolute
	    // zoom of 10.
	    getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(center, 10));

	    // Initialize the manager with the context and the map. (Activity extends context, so we can pass
	    // 'this' in the constructor.)
	    mClusterManager = new ClusterManager<MapObject>(this, getMap());

	    // Point the map's listeners at the listeners implemented by the cluster manager.
	    getMap().setOnCameraChangeListener(mClusterManager);
	    // With these listeners the manager can recluster on camera moves and route marker events
	    // to the collection that owns each marker.
	    getMap().setOnMarkerClickListener(mClusterManager);
	    getMap().setOnInfoWindowClickListener(mClusterManager);
	    getMap().setInfoWindowAdapter(mClusterManager.getMarkerManager());
		  
	    
		mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForItems());
	    
	    // The cluster-click and item-click registrations on this are replaced by the anonymous
	    // listeners set just below; the two info-window click callbacks stay on this.
	    mClusterManager.setOnClusterClickListener(this);
	    mClusterManager.setOnClusterInfoWindowClickListener(this);
	    mClusterManager.setOnClusterItemClickListener(this);
	    mClusterManager.setOnClusterItemInfoWindowClickListener(this);
      
	    // Set before addItems so that every item marker is drawn with the icon descriptor stored
	    // on the item.
	    mClusterManager.setRenderer(new OwnIconRenderer(this, mMap, mClusterManager));
	    
	    mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapObject>() {
	      @Override
	      public boolean onClusterClick(Cluster<MapObject> cluster) {	        
	    	  // Returning false leaves the click unconsumed, so the map's default marker handling
	    	  // still runs.
	    	  clickedCluster = cluster;
	    	  return false;
	      }
	    });
	    mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapObject>() {
	      @Override
	      public boolean onClusterItemClick(MapObject item) {	        
	    	  // Recorded before the map requests the info window for this same tap, so
	    	  // getInfoWindow reads this item. Returning false lets that info-window request
	    	  // happen.
	    	  clickedClusterItem = item;
	    	  return false;
	      }
	    });
	      
	    // add stuff to map
		addItems();

	}
	
    /**
     * Always refreshes the icon flag. The bounds snapshot, the load, the timer and the translation
     * and state checks run only while the activity is visible.
     */
    public void refreshData() {    	
    	
    	final MyApplication appState = (MyApplication)this.getApplicationContext();   	
    	vehicleListImagesLoadedDone = appState.vehicleListImagesLoaded(); 
    	
    	// When skipped, no timer starts either, so the refresh chain stops here and restarts when
    	// onResume calls setUpMapIfNeeded.
    	if (!activityVisible) { // skip refresh if activity not visible, but start refresh process after activity is again in foreground
    		Log.v("XXXXX6","XXXXX10 - refreshData calling canceled- activity on background");	    		    		
    	} else {
	    	            
			appState.checkClientAppStateData();
					  
			try {
			    // farLeft is the top-left and nearRight the bottom-right corner of the visible
			    // area; the zoom is stored as text, so 12.5f becomes "12.5".
			    CameraPosition cp  = mMap.getCameraPosition();
			    Projection p = mMap.getProjection();
			    VisibleRegion vr = p.getVisibleRegion();
			    
			    String zl = Float.toString(cp.zoom);
			    
	
				MapBounds mb = new MapBounds();
			    mb.setCenter(cp.target);
			    mb.setZoom(zl);
			    mb.setBottomRight(vr.nearRight);
			    mb.setTopLeft(vr.farLeft);
			    
				// If any camera call throws, currentBounds keeps its previous value and the load
				// below still runs with it.
				this.currentBounds = mb;	    
			} catch (Exception ex) {
	            Utils.logError("maps","refreshData Exception on getCameraPosition", ex);    			
			}
			
			
        Log.v("XXXXX6","XXXXX6 - refreshData called");		

		// A new loader is started for every call, and results arrive in setData on the main
		// thread. Earlier loads are not cancelled, so the last one to finish sets the markers.
		new TaskDataLoader(this).execute();
		
		// Keeps at most one wait timer pending. Because the timer ends by calling refreshData,
		// markers keep reloading while the activity stays visible.
		if (this.refreshedStarted == 0 ) {
			Log.v("XXXXX6","XXXXX6 - refreshData called timer start again");
			this.refreshedStarted = 1;
			WaitMapRefreshActivityTask t = new WaitMapRefreshActivityTask();
			// Runs on the thread pool executor so that its long sleep loop does not block the
			// serial executor used by TaskDataLoader.execute().
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext());
		}
		
		this.appTranslated();
		this.appStates();
		
    	}
    }

    
    /**
     * Called on the main thread by TaskDataLoader.onPostExecute. It ends one loader count even
     * when the load failed and fullList is null; in that case the markers already on the map stay.
     */
    public void setData(ArrayList <MapObject> fullList) {
		this.globalLoaderEnd();
		if (fullList != null) {
			this.markersList = fullList;
			addItems();
		}
	}	
    

	// auto clustering add items    
    private void addItems() {    	    	
    	
        final MyApplication appState = ((MyApplication)MyApplication.getMyContext());

	    // Clears the manager and re-adds every item from markersList. An item gets its vehicle's
	    // bitmap when both the vehicle and its icon are known; otherwise it keeps any descriptor
	    // it already had.
	    if ((markersList != null)) {	       
	    	
	    	mClusterManager.clearItems();	    	    	
	       	
	    	int size = markersList.size();
        	for (int i = 0; i < size; i++) {	            
        		MapObject mo    = markersList.get(i);
        		Vehicle vehicle = appState.getVehicleById(mo.vehicle_id);
        		
        		if (vehicle!=null && vehicle.iconBitmap!=null) { // set icon for marker!
        			// The descriptor is rebuilt on every rebuild of the items; OwnIconRenderer
        			// reads it when it draws the marker.
        			mo.iconImgDescriptor = BitmapDescriptorFactory.fromBitmap(vehicle.iconBitmap);
        		}
 	       	 	mClusterManager.addItem(mo);
            }
  	    }
	    
	    // Runs even when markersList is null, so the clusters are recomputed either way.
	    mClusterManager.cluster();
    }	    


    
    
	/**
	 * Waits in the background until about ten seconds have passed or the application's
	 * force-update flag is seen, then calls refreshData on the main thread.
	 */
	protected class WaitMapRefreshActivityTask extends AsyncTask<Context, Integer, String> {

		public WaitMapRefreshActivityTask() {
		}
		
		@Override
		protected String doInBackground(Context... params) {
			
            final MyApplication appState = ((MyApplication)MapsActivity.this.getApplicationContext());
			
			int waited = 0;        	

			try { 
				int waitTime = 10000;				
				// Polls every 500 ms. waited reaches 10000 on the 21st pass, which sets go, and
				// that pass still sleeps, so the wait lasts about 10.5 s. A set force flag is
				// reset to false and ends the wait after one more sleep.
				for (Boolean go = false; !go; waited += 500) {
					if (waited >= waitTime) {
						go = true;
					}
					if (appState.waitMapRefreshActivityTaskForceUpdate) {
						appState.waitMapRefreshActivityTaskForceUpdate = false;
						go = true;
						Log.v("XXXXX6","XXXXX6 - wait interrupted by waitMapRefreshActivityTaskForceUpdate");
					}
		    		Thread.sleep(500);
    			}
			} catch(InterruptedException ex) {}
			return "";
		}		
		

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reset before refreshData so that call can start the next timer.
			MapsActivity.this.refreshedStarted = 0;
			MapsActivity.this.refreshData();
		}	    
	}
    
    // shows a dialog with the clicked item's info
	public class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter {

	    private View myContentsView;
        private WebView infoWinWebView;

        MyCustomAdapterForItems() {
	        myContentsView = getLayoutInflater().inflate(R.layout.map_info_window_dialog,null);
	        infoWinWebView  = (WebView) myContentsView.findViewById(R.id.infoWinWebView);
	        
	        Log.v("XXXXXX","XXXXX81 inflated");	        
	    }

		/**
		 * Instead of building a window view, opens an AlertDialog showing the item's HTML text
		 * with Close, Directions and order buttons. It returns null, so the map then calls
		 * getInfoContents.
		 */
		@Override
	    public View getInfoWindow(Marker marker) {

	    final MyApplication appState = ((MyApplication)MapsActivity.this.getApplicationContext());

	 	String msgClose = "Close";
	    String msgDir   = "Directions";	    
	    if (appState.appTranslations!=null) {	    		
	    	msgClose = appState.appTranslations.get(msgClose);
	    	msgDir   = appState.appTranslations.get(msgDir);	    		
    	}

	    		// Stored so that the Directions button can use this marker's position as the
	    		// destination.
	    		MapsActivity.this.myGlobalMarker = marker;

		    	
  				AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
  				AlertDialog mapObjectDialog = builder.create();

  				mapObjectDialog.setButton(AlertDialog.BUTTON_POSITIVE,msgClose , new DialogInterface.OnClickListener() {
  			    	    @Override
  					public void onClick(DialogInterface dialog,int id) {
  			    	    	dialog.dismiss();
  			    	   }
  			    	});
  				
				mapObjectDialog.setButton(AlertDialog.BUTTON_NEUTRAL, msgDir, new DialogInterface.OnClickListener() {
  			    	    @Override
  					public void onClick(DialogInterface dialog,int id) {  					
  			    	    	showDrivingDirectionsDialog(null, null);
  			    	   	}
  					});
				
				
					LayoutInflater inflater = getLayoutInflater();
			        View lcv = inflater.inflate(R.layout.map_info_window_dialog, null);

				WebView infoWebView = (WebView) lcv.findViewById(R.id.infoWinWebView);
				
				String onlineGreenDot = "";
				// Reads the item recorded by the item click listener; online items get the
				// green-dot HTML in front of their text.
				if ( MapsActivity.this.clickedClusterItem.showAsOnline ) {	   
					onlineGreenDot = MapObject.getOnlineGreenDotHtml();	
				}			
					
				// A null base URL and explicit UTF-8 make infoText render as HTML with non-ASCII
				// characters intact.
				infoWebView.loadDataWithBaseURL(null, onlineGreenDot + MapsActivity.this.clickedClusterItem.infoText, "text/html; charset=UTF-8", "UTF-8", null);
				
			    mapObjectDialog.setView(lcv);      
				mapObjectDialog.show();
				
				// order request button
			    Window w2 = mapObjectDialog.getWindow();
			
			    // Looked up in the dialog window after show(), once lcv has become part of that
			    // window.
			    final Button btnMakeOrderRequest = (Button) w2.findViewById(R.id.btnOrderRequest);	    
			    btnMakeOrderRequest.setOnClickListener(
		            new View.OnClickListener() {                
		                public void onClick(View v) 		                                  
		                {
		                	// Reads clickedClusterItem when the button is tapped, so it uses the
		                	// pid of the item clicked most recently.
		                	startOrderRequestView(MapsActivity.this.clickedClusterItem.pid); 		                                  
		                }
		            }
				);

			    // The item's button text is also used as a translation key when translations are
			    // loaded.
			    String orderingButtonText = MapsActivity.this.clickedClusterItem.orderingButtonText;
			    if (appState.appTranslations!=null) {
			    	orderingButtonText = appState.appTranslations.get(orderingButtonText);
			    }
			    btnMakeOrderRequest.setText(orderingButtonText);
			    
			    // The order button appears only for items marked orderable.
			    if (MapsActivity.this.clickedClusterItem.isOrderable) {
			    	btnMakeOrderRequest.setVisibility(View.VISIBLE);
			    } else {
			    	btnMakeOrderRequest.setVisibility(View.GONE);
			    }
			    
	            Log.v("XXXXXX","XXXXX81 getInfoWindow");
	            
	            Log.v("XXXXXX","XXXXX81 getInfoWindow content =>" + MapsActivity.this.clickedClusterItem.pid.toString());

	            return null;
	        
	    }

	    
		/**
		 * Reached because getInfoWindow returns null. It also returns null, so the map draws its
		 * default info window, and it records the marker as well.
		 */
		@Override
	    public View getInfoContents(Marker marker) {		
			
			MapsActivity.this.myGlobalMarker = marker;
			
            Log.v("XXXXXX","XXXXX81 getInfoContents");

			return null;
	    }
	    
	    
	    
	 }

		/**
		 * Returns true only for SUCCESS. A recoverable error shows the platform's fix dialog with
		 * request code 9000; any other error is logged with the user id and shown as a toast.
		 */
		private boolean checkPlayServices() {
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
		        } else {
		        	
		            final MyApplication appState = ((MyApplication)this.getApplicationContext());
		    	    String msg1   = "Notifications will not work on your phone. ";            	    
		            if (appState.appTranslations!=null) {           		
			               msg1 = appState.appTranslations.get(msg1);
			        }
		            
		            String error = "checkPlayServices failed. ";
		            error += " UID: " + appState.getCurrentUserId().toString();
		            Utils.logError("maps", error, null );
		        	Toast.makeText(getBaseContext(), msg1,  Toast.LENGTH_LONG).show();		        	
		        }
		        return false;
		    }
		    return true;
		}
		
		public boolean isActivityVisible() {
			return activityVisible;
		}

		@Override
		public void onPause() {
			super.onPause();
			// Once cleared, a pending wait timer still runs its refreshData, but that call is
			// skipped and starts no new timer, so reloading stops while the activity is in the
			// background.
			activityVisible = false;
		}
		

	/**
	 * Every 500 ms for about five seconds it posts a progress tick. Each tick re-shows the
	 * remembered marker's info window if that window is open, which makes the map ask the adapter
	 * for the window again.
	 */
	protected class UpdateMarkerInfoWindowTask extends AsyncTask<Context, Integer, String> {	

		public UpdateMarkerInfoWindowTask() {
		}
		
		@Override
		protected String doInBackground(Context... params) {

			int waited = 0;
			boolean go = true;

			// A failed sleep does not increase waited. Otherwise waited reaches 5500 on the
			// eleventh pass, after that pass's tick, and the task cancels itself.
			while (go) {
				try {
			         Thread.sleep(500);
			         waited = waited + 500;
				} catch(InterruptedException ex) {
				}
			         publishProgress(1);
			         if (waited > 5000) {
			        	 this.cancel(true);
			        	 go = false;
			         }	         
			}
			return "";
		}
		
        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.v("XXXXXX","XXXXX81 checkmarker1");
            if (MapsActivity.this.myGlobalMarker!=null && MapsActivity.this.myGlobalMarker.isInfoWindowShown()) {
                    Log.v("XXXXXX","XXXXX81 isInfoWindowShown");
                    MapsActivity.this.myGlobalMarker.showInfoWindow();
                    MapsActivity.this.myGlobalMarker.notify();
            }  
         }		

		@Override
		public void onPostExecute(String s) {
            Log.v("XXXXXX","XXXXX81 checkmarker2");
            if (MapsActivity.this.myGlobalMarker!=null && MapsActivity.this.myGlobalMarker.isInfoWindowShown()) {
                    Log.v("XXXXXX","XXXXX81 isInfoWindowShown");
                    MapsActivity.this.myGlobalMarker.showInfoWindow();
                    MapsActivity.this.myGlobalMarker.notify();
            }  
		}			
	}

	
	/**
	 * Applies the per-item icon that addItems stored; setUpClusterer installs this renderer.
	 */
	class OwnIconRenderer extends DefaultClusterRenderer<MapObject> {
	    private BitmapDescriptor mBitmapMarker;

	    public OwnIconRenderer(Context context, GoogleMap map,
	            ClusterManager<MapObject> clusterManager) {
	        super(context, map, clusterManager);
	    }	    	    

        @Override
        protected void onBeforeClusterItemRendered(MapObject item, MarkerOptions markerOptions) {
            // A null descriptor leaves MarkerOptions with the default marker icon. Setting the
            // icon before the base call lets the library create the marker with it.
            markerOptions.icon(item.iconImgDescriptor);            
            super.onBeforeClusterItemRendered(item, markerOptions);
        }    
	    
	}


		/**
		 * These four callbacks satisfy the listener interfaces. After setUpClusterer, cluster and
		 * item clicks go to the anonymous listeners, while the two info-window click callbacks
		 * here stay registered.
		 */
		@Override
		public void onClusterItemInfoWindowClick(MapObject item) {
		}

		@Override
		public boolean onClusterItemClick(MapObject item) {	        
	    	  return false;
     	}

		@Override
		public void onClusterInfoWindowClick(Cluster<MapObject> cluster) {
		}

		@Override
		public boolean onClusterClick(Cluster<MapObject> cluster) {
			return false;
		}


		 	// markers
	
			class MyClusterRenderer extends DefaultClusterRenderer<MapObject> {	   
	
			public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MapObject> clusterManager)
			   {
			      super(context, map, clusterManager);
			   }
	
	
		       @Override
		       protected void onBeforeClusterItemRendered(MapObject item, MarkerOptions markerOptions) {
			      // Uses the same icon rule as OwnIconRenderer.
			      markerOptions.icon(item.iconImgDescriptor);
			      super.onBeforeClusterItemRendered(item, markerOptions);
		       }	
	
	
		       @Override
		       protected void onClusterItemRendered(MapObject clusterItem, Marker marker) {
			      super.onClusterItemRendered(clusterItem, marker);
		       }			
			}		
		
			
	
		   /**
		    * Fetches markers for currentBounds and the filter flags in the background, then passes
		    * the result, or null on failure, to parent.setData on the main thread.
		    */
		   final class TaskDataLoader extends AsyncTask<Void, Integer, Void> {

			private final MapsActivity parent;
			
			/**
			 * Stays null when the fetch throws; setData then leaves the current markers unchanged.
			 */
			private ArrayList<MapObject> dealsTmp = null;
		    private String exceptionThrown = "";
		    private String error = "";
			
			public TaskDataLoader(MapsActivity parent) {
				this.parent = parent;		        
			}

			@Override
			protected void onPreExecute() {			
				
			}

			@Override
			protected Void doInBackground(final Void... params) {	
				
				final MyApplication 		appState = ((MyApplication)MapsActivity.this.getApplicationContext());				
				
				try {
					ChocoApi api = new ChocoApi();				    
				    
				    // Appends the name of each enabled type, and only trucks has no leading comma.
				    // For example, taxis alone gives ",taxis", trucks plus construction gives
				    // "trucks,construction", and no enabled type gives an empty string.
				    String filtering = "";
				    
				    if (MapsActivity.this.showTrucks) {
				    	filtering += "trucks";
					}
					 
				    if (MapsActivity.this.showTaxis) {
				    	filtering += ",taxis";
					}
					
				    if (MapsActivity.this.showConstruction) {
				    	filtering += ",construction";
					}
			
				    Log.v("XXXX" ,"XXXXX => filtering::" + filtering);
				    
					// Reads currentBounds when it runs, so it can still be null if the camera has
					// never been read.
					dealsTmp = api.getMarkers(filtering, MapsActivity.this.currentBounds, appState.getUserLanguage());					
			    } catch (Exception ex) {								
	            	// Any failure is logged and handled by leaving dealsTmp null.
	            	Utils.logError("maps","TaskDataLoader Exception", ex);	            	
			    }	
			    
			    publishProgress();
			    return null;
			}
			
			
		    protected void onProgressUpdate(Integer... data) {

		    }
			
			@Override
			protected void onCancelled() {			    
			    super.onCancelled();
			}
			
			@Override
			protected void onPostExecute(Void result) {	

			   // Runs after every completed load, including ones whose failure was caught above,
			   // so each load decrements the loader count exactly once.
			   parent.setData(this.dealsTmp);   
			}
		}	
}

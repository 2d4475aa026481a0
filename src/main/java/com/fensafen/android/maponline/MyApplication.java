/*
 * Holds the process-wide session and cached data for the app and runs the background network calls
 * that fill it. At startup it restores the GPS-broadcast flag from a running
 * LocationLoggerService, starts loading translations for the device language, validates the stored
 * access token and fetches client state data. Session identity lives in a private
 * SharedPreferences file (userId, accessToken, isAnonymous, userAnonymousToken); the getters
 * reread it and overwrite the matching public fields, so the preferences rather than the fields
 * decide the current user. Most AsyncTasks here call ChocoApi on a worker thread and pass the
 * result to a public method on the main thread, which updates fields and clears the loading flags
 * that block duplicate requests.
 */
package com.fensafen.android.maponline;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fensafen.android.maponline.app.ChocoApi;
import com.fensafen.android.maponline.app.ImageCache;
import com.fensafen.android.maponline.app.types.ChocoImage;
import com.fensafen.android.maponline.lg.GeneralLgObject;
import com.fensafen.android.maponline.lg.Translations;
import com.fensafen.android.maponline.lg.Vehicle;
import com.fensafen.android.maponline.lg.clientStateData;
import com.fensafen.android.maponline.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class MyApplication extends MultiDexApplication {



	/**
	 * Set in onCreate, so getMyContext returns null if called before the application object is
	 * created.
	 */
	private static Context mContext;

	/**
	 * Raised by loginUserByTokenAndId and cleared by logoutUser; while true, a late
	 * anonymous-login result is not committed, so it cannot replace a real login that finished
	 * first.
	 */
	public Boolean meanwhileUserLoggedIn = false;

	public Integer userId = null;
    public String userToken = null;
    public String userLanguage = "eng";
    public String userLanguageIsoShort = "en";
    public Integer isAnonymous = 0;

	/**
	 * Kept separately from accessToken so that after logout the same anonymous account can be
	 * requested again through startLoggingInAsAnonymousUser.
	 */
	public String userAnonymousToken = null;

	public Translations appTranslations = null;

	/**
	 * Together with languageLoaded, this decides whether loadTranslations may start a new
	 * GetTranslationsTask.
	 */
	public boolean languageLoadingTaskRunning = false;
	public boolean languageLoaded = false;

	public clientStateData clientStateData = null;

	/**
	 * Mirrors whether LocationLoggerService should be running; startBroadcastingGps and
	 * endBroadcastingGps keep it in step with the service.
	 */
	public Boolean gpsUpdateToServer = false;

	/**
	 * Raised by updateMapData after each location upload; this class never clears it.
	 */
	public Boolean waitMapRefreshActivityTaskForceUpdate = false;

	public Boolean globalLoaderStop = false;

	/**
	 * Screen density used when scaling vehicle marker bitmaps in vehicleListImagesLoaded.
	 */
	public int mDpi = 0;

	/**
	 * Set before a GetVehiclesListTask starts and cleared in setVehiclesList or on cancel, so
	 * updateVehiclesList never runs two fetches at once.
	 */
	public Boolean vehiclesListIsLoading = false;
	ArrayList<Vehicle> vehiclesList = new ArrayList<Vehicle>();



	@Override
	public void onCreate() {
		super.onCreate();

		// Read once here, because the density does not change while the process lives.
		mDpi = getResources().getDisplayMetrics().densityDpi;

		MyApplication.mContext = getApplicationContext();

		//ensure correct version of google play services
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS){
			Log.v("xxxx","XXXXXX google play service aivable ");
		}

		// The service may outlive a previous process, so the flag is rebuilt from the system's
		// list of running services instead of starting as false.
		boolean isRunning = isMyServiceRunning(LocationLoggerService.class);
		if(isRunning){
			this.gpsUpdateToServer = true;
		}

		// These three calls only start AsyncTasks; their results arrive later on the main thread
		// in setTranslations, checkLoggedUserTokenAfterCheck and updateClientAppStateData.
		this.setupApplicationLanguage();

		checkLoggedUserToken();

		checkClientAppStateData();
	}

	public static Context getMyContext() {
		return MyApplication.mContext;
	}


	public void updateMapData(){
		this.waitMapRefreshActivityTaskForceUpdate = true;
	}


	/**
	 * Compares fully qualified class names against every running service, so it also finds
	 * services started by an earlier run of the app.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * The flag is set before the service starts so code reading gpsUpdateToServer sees the new
	 * state at once.
	 */
	public void startBroadcastingGps(){
		this.gpsUpdateToServer = true;
		Intent myIntent = new Intent(this, LocationLoggerService.class);
		this.startService(myIntent);
	}

	public void endBroadcastingGps(){
		this.gpsUpdateToServer = false;
		Intent myIntent = new Intent(this, LocationLoggerService.class);
		this.stopService(myIntent);
	}

	/**
	 * Writes userId 0 rather than removing the key, so getCurrentUserId returns 0 afterwards even
	 * though the field is set to null here.
	 */
	public void logoutUser(){
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		editor = settings.edit();

		editor.putInt("isAnonymous",0);
		editor.putInt("userId",0);
		editor.putString("accessToken","");
		editor.commit();

		this.userId = null;
		this.userToken = null;
		this.isAnonymous = 0;
		this.meanwhileUserLoggedIn = false;

		// Right after logout the app logs in again anonymously, reusing userAnonymousToken if one
		// was saved.
		this.startLoggingInAsAnonymousUser();

		Utils.log("xxxxxxxx", "xxxxx logoutUser called");

	}


	public void loginUserByTokenAndId(Integer user_id, String token){
		// Set first so that an anonymous login still in flight is dropped when its result arrives.
		this.meanwhileUserLoggedIn = true;

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		editor = settings.edit();

		editor.putInt("isAnonymous",0);
		editor.putInt("userId",user_id);
		editor.putString("accessToken",token);

		editor.commit();
		this.isAnonymous = 0;
		this.userId = user_id;
		this.userToken = token;

		// Registers the stored GCM token under the new user id; nothing is sent when no GCM token
		// has been saved.
		this.updateGcmTokenToServer();

		Log.v("xxxxxx","xxxxxx loginUserByTokenAndId: "+user_id.toString() );

	}

	/**
	 * Handles the anonymous-login and token-check results; stores the account with isAnonymous 1
	 * and also saves the token as userAnonymousToken for later reuse.
	 */
	public void loginUserAsAnonymousByTokenAndId(GeneralLgObject data){

		// the anonymous login request may have failed
		if (data == null) {
			return;
		}

		Log.v("xxxxxx","xxxxxx loginUserAsAnonymousByTokenAndId called: "+data.userId.toString() );

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		editor = settings.edit();

		editor.putInt("isAnonymous", 1);
		editor.putInt("userId", data.userId);
		editor.putString("accessToken", data.tokenString);
		editor.putString("userAnonymousToken", data.tokenString);

		// Without commit the edits above are discarded, so a real login made in the meantime stays
		// in the preferences.
		if (!this.meanwhileUserLoggedIn) {
			editor.commit();

			this.isAnonymous = 1;
			this.userId = data.userId;
			this.userToken = data.tokenString;

			this.userAnonymousToken = data.tokenString;

			//update user if of google cloud notification service
			this.updateGcmTokenToServer();

			Log.v("xxxxxx","xxxxxx loginUserAsAnonymousByTokenAndId end: "+data.userId.toString() );
		}
	}





	/**
	 * Sends the saved anonymous token, which is an empty string on first run; ChocoApi decides
	 * whether to reuse or create the account.
	 */
	public void startLoggingInAsAnonymousUser(){
		String token = this.getAnonymousToken();
		LoginAsAnonymousUserTask task = new LoginAsAnonymousUserTask(token);
		task.execute();
	}
	/**
	 * Runs checkAndcreateAnonymousUser off the main thread and hands the result to
	 * loginUserAsAnonymousByTokenAndId on the main thread.
	 */
	protected class LoginAsAnonymousUserTask extends AsyncTask<Context, Integer, String> {

		private String token = null;
		private GeneralLgObject apiResult = null;

		public LoginAsAnonymousUserTask(String t){
			this.token = t;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {

				ChocoApi api = new ChocoApi();
				apiResult = api.checkAndcreateAnonymousUser(this.token);

			}catch (Exception e){
				Utils.logError("xxxxx myapplication","xxxxx LoginAsAnonymousUserTask crached", e);
			}
			return "";
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			// apiResult stays null when the request threw, which loginUserAsAnonymousByTokenAndId
			// ignores.
			loginUserAsAnonymousByTokenAndId(apiResult);
		}
	}




	/**
	 * Reads the GCM token from the preferences file; an empty or missing token sends nothing.
	 */
	public void updateGcmTokenToServer(){
		SharedPreferences prefs = getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		String gcmToken = prefs.getString("gcmToken", "");
		Log.v("XXXX GCM", "GCM updateGcmTokenToServer: "+this.getCurrentUserId() );

		if (gcmToken != null && ! gcmToken.equals("")) {
			UpdateGoogleCloudMessagingTokenTask x = new UpdateGoogleCloudMessagingTokenTask(gcmToken);
			x.execute();
		}
	}


	/**
	 * Rereads the preferences on every call and refreshes the field; returns 0 when no user id has
	 * been stored.
	 */
	public Integer getCurrentUserId(){
		SharedPreferences appsSetings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		this.userId = appsSetings.getInt("userId",0);
		return this.userId;
	}

	public String getUserToken(){
		SharedPreferences appsSetings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		this.userToken = appsSetings.getString("accessToken","");
		return this.userToken;
	}

	public Integer isUserAnonymous(){
		SharedPreferences appsSetings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		this.isAnonymous = appsSetings.getInt("isAnonymous", 0);
		return this.isAnonymous;
	}

	/**
	 * Returns an empty string when no anonymous login has ever succeeded.
	 */
	public String getAnonymousToken(){
		SharedPreferences appsSetings = this.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
		this.userAnonymousToken = appsSetings.getString("userAnonymousToken","");
		return this.userAnonymousToken;
	}

    public String getUserLanguage(){
        return this.userLanguage;
    }
    public String getUserLanguageIsoShort(){
        return this.userLanguageIsoShort;
    }

	/**
	 * Activities call this on resume to record the time of the last visit and to refresh client
	 * state data if it is at least 60 seconds old.
	 */
	public void myActivityOnResume(Activity act){

        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putLong("lastMyActivityTime", System.currentTimeMillis());
		editor.commit();

		this.checkClientAppStateData();
	}



	/**
	 * Validates the stored token at startup; an empty token still goes to the server, and the
	 * result decides between logout and a refreshed login.
	 */
	public void checkLoggedUserToken(){
		String token = this.getUserToken();
		Log.v("xxxxx myapplication","xxxxx checkLoggedUserToken called");

		CheckUserTokenTask x = new CheckUserTokenTask(token);
		x.execute();

	}
	protected class CheckUserTokenTask extends AsyncTask<Context, Integer, String> {

		private String token = null;
		private GeneralLgObject apiResult = null;

		public CheckUserTokenTask(String t){

			this.token = t;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {

				ChocoApi api = new ChocoApi();
				apiResult = api.debugToken(this.token);

			}catch (Exception e){
				Utils.logError("xxxxx myapplication","xxxxx CheckUserTokenTask crached", e);
			}
			return "";
		}


		/**
		 * A cancelled check is handled like a missing result, which logs the user out.
		 */
		@Override
		public void onCancelled(String result) {

			checkLoggedUserTokenAfterCheck(null);
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			checkLoggedUserTokenAfterCheck(apiResult);

		}
	}


	/**
	 * A null result (request threw) logs out and starts an anonymous login; a result with
	 * successfulApiCall false leaves the stored session alone; otherwise the stored session is
	 * refreshed from the server's answer.
	 */
	public void checkLoggedUserTokenAfterCheck(GeneralLgObject result){
		if (result == null){
			Log.v("xxxxx myapplication", "xxxxx checkLoggedUserTokenAfterCheck no user loaded");

			this.logoutUser();

		}else if (!result.successfulApiCall){
			// the token could not be checked (no connection): the stored user stays logged in
			Log.v("xxxxx myapplication", "xxxxx checkLoggedUserTokenAfterCheck token not checked");
		}else{
			if (result.isAnonymous > 0){
				this.loginUserAsAnonymousByTokenAndId(result);
			}else {
				this.loginUserByTokenAndId(result.userId, result.tokenString);
			}
			// Both login methods above already start a GCM token update, so this sends the token a
			// second time.
			this.updateGcmTokenToServer();
			Log.v("xxxxx myapplication", "xxxxx checkLoggedUserTokenAfterCheck user found."+ result.userId.toString());
		}
	}


	/**
	 * An id of 0 means no user is stored in the preferences, and then nothing is uploaded.
	 */
	public void updateMyLocation(Location loc) {

		// if user is not logged at all, no sense
		if (this.getCurrentUserId() >= 1) {

			// The location upload also refreshes client state data when it is at least 60 seconds
			// old.
			this.checkClientAppStateData();
			UpdateGpsLocationTask x = new UpdateGpsLocationTask(this, loc);
			x.execute();
		}

	}

	/**
	 * Uploads one location with the stored access token, then raises the map refresh flag on the
	 * main thread even if the upload threw.
	 */
	protected class UpdateGpsLocationTask extends AsyncTask<Context, Integer, String> {

		private ChocoImage rImg;
		private String verName;

		private Location newLocation = null;
		private Context cntx = null;

		public UpdateGpsLocationTask(Context cn, Location f){
			this.newLocation = f;
			this.cntx = cn;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {

				ChocoApi api = new ChocoApi();
				MyApplication appState = ((MyApplication)getApplicationContext());

				// Requests are sent without a token when no user id is stored.
				if (appState.getCurrentUserId()>0){
					api.setupUserAccessToken(appState.getUserToken());
				}

				api.updateGpsLocation(this.newLocation);


			}catch (Exception e){
			}
			return "";
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// reload map activity data because in possible visible map shall update locations of visible markers of users and drivers
			updateMapData();
		}
	}


	/**
	 * A call made while a fetch is running is ignored; the caller sees the new list only after
	 * setVehiclesList.
	 */
	public void updateVehiclesList(){

	    if (!this.vehiclesListIsLoading) {
			this.vehiclesListIsLoading = true;
			GetVehiclesListTask vehiclesTask = new GetVehiclesListTask(this);
			vehiclesTask.execute();
		}
	}
	protected class GetVehiclesListTask extends AsyncTask<Context, Integer, String> {

		private Context cntx = null;
		/**
		 * Starts empty, so a failed request gives setVehiclesList an empty list, and
		 * vehicleListImagesLoaded will then ask for a new fetch.
		 */
		ArrayList<Vehicle> vehiclesListTmp = new ArrayList<Vehicle>();

		public GetVehiclesListTask(Context cn){
			cntx = cn;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {

				ChocoApi api = new ChocoApi();
				vehiclesListTmp = api.getVehicles();
			}catch (Exception e){
				Utils.logError("myapplication","GetVehiclesListTask crached", e);
			}
			return "";
		}

		@Override
		public void onCancelled(String result) {
			vehiclesListIsLoading = false;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			setVehiclesList(vehiclesListTmp);

		}
	}

	/**
	 * Replaces the whole list and gives each vehicle an ImageView for its icon: a cached bitmap is
	 * shown at once and tagged LOADED, otherwise the default icon stays and ImageCache queues the
	 * view for loading.
	 */
	public void setVehiclesList(ArrayList<Vehicle> vlist){
		this.vehiclesList = vlist;

		int size = this.vehiclesList.size();

		Log.v("XXXXXX"," got vehicle list items: "+size);

		for (int i=0; i<size; i++){
			Vehicle mo = this.vehiclesList.get(i) ;

			// prepare image icone
			mo.iconImageView = new ImageView(this);
			// The URI tag is set before the cache lookup so the queued load can tell which image
			// belongs to this view.
			mo.iconImageView.setTag(mo.iconUri);


			ImageCache icl = new ImageCache(this);
			Bitmap img = icl.DisplayImage(mo.iconUri, true);

			//default icon shown if load fails after try
			mo.iconImageView.setImageResource(R.drawable.man_arrow);

			if (img != null){
				mo.iconImageView.setImageBitmap(img);
				mo.iconImageView.setTag("LOADED");
			}else{

				// Queue ImageView to be loaded
				icl.queuePhoto(mo.iconImageView);

			}
		}

		// Cleared only after every icon has been set up, so a new fetch cannot swap the list
		// during the loop.
		vehiclesListIsLoading = false;
	}

	/**
	 * Meant to be polled: each call converts newly loaded icons into scaled marker bitmaps and
	 * returns true only when every vehicle has one; an empty list starts a fetch and returns
	 * false.
	 */
	public boolean vehicleListImagesLoaded(){

		Boolean allLoaded = true;

		int i;
		Vehicle mo;

		int size = this.vehiclesList.size();

		if(size < 1){
			this.updateVehiclesList();
			return false;
		}

		for (i=0; i<size; i++){
			mo = this.vehiclesList.get(i) ;

			// Each vehicle is scaled once; later calls skip vehicles already marked imgfileLoaded.
			if (!mo.imgfileLoaded){

				if (mo.iconImageView != null && mo.iconImageView.getTag().equals("LOADED")){

					// The drawable is a BitmapDrawable here because a view reaches this branch
					// only when its tag reads LOADED.
					Bitmap bitmap = ((BitmapDrawable)mo.iconImageView.getDrawable()).getBitmap();

					bitmap = Utils.adjustImageForMyMarker(bitmap, mo.scaleOnAndroid, this.mDpi);

					mo.iconBitmap = bitmap;
					mo.imgfileLoaded = true;
				}else{
					allLoaded = false;
				}
			}
		}

		return allLoaded;
	}


	/**
	 * Linear search by id; returns null when the list is empty or has no match.
	 */
	public Vehicle getVehicleById(Integer vehicleId){

		Vehicle vehicle = null;

		int size = this.vehiclesList.size();

		for (int i=0; i<size; i++){
			vehicle = this.vehiclesList.get(i) ;

			if (vehicle.id.equals(vehicleId)){
				return vehicle;
			}
		}
		return null;
	}

    /**
     * Detects the device language, clears any loaded translations and starts loading them again,
     * for example ISO3 "deu" with short code "de" on a German device.
     */
    public void setupApplicationLanguage(){

        try{
            userLanguage = Locale.getDefault().getISO3Language();
            userLanguageIsoShort = Locale.getDefault().getLanguage();
        }catch (Exception e){
            // getISO3Language throws when no three-letter code exists for the locale, so English
            // is used instead.
            userLanguage = "eng";
            userLanguageIsoShort = "en";
        }

		// The flags are reset so that loadTranslations is not skipped as already loaded.
		this.languageLoaded = false;
		this.appTranslations = null;

		this.loadTranslations();
    }

    public void loadTranslations() {
        // Skips while a load is running or once the language is loaded.
        if (!this.languageLoadingTaskRunning && ! this.languageLoaded) {
            this.languageLoadingTaskRunning = true;
			GetTranslationsTask translationsTask = new GetTranslationsTask(this, this.userLanguage);
			translationsTask.execute();
        }
    }

	protected class GetTranslationsTask extends AsyncTask<Context, Integer, String> {

		private Context cntx = null;
        private String lng = null;

        Translations tmp = null;

        public GetTranslationsTask(Context cn, String langCode){
			cntx = cn;
            lng = langCode;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {

				ChocoApi api = new ChocoApi();

                tmp = api.getTranslations(this.lng);
			}catch (Exception e){
                Utils.logError("myapplication","GetTranslationsTask crached", e);
			}
			return "";
		}

		@Override
		public void onCancelled(String result) {
            languageLoadingTaskRunning = false;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			setTranslations(tmp);

		}
	}

    /**
     * Marks the language as loaded even when trans is null after a failed request, so
     * loadTranslations starts nothing more until setupApplicationLanguage runs again.
     */
    public void setTranslations(Translations trans){

		appTranslations = trans;

        languageLoaded = true;
        languageLoadingTaskRunning = false;
    }

	/**
	 * Fetches client state data when none is held or when it is at least 60 seconds old; for
	 * example, data stamped at 1000 s is kept at 1059 s and refetched at 1060 s.
	 */
	public void checkClientAppStateData(){

		// Seconds, to match the timestamp that updateClientAppStateData stores.
		Long tsLong = System.currentTimeMillis()/1000;
		if (clientStateData != null){
			Long check = clientStateData.timestamp;

			if (check + 60 <= tsLong){
				Log.v("xxxxxx","XXXXXX checkClientAppStateData");
				UpdateClientAppStateDataTask x = new UpdateClientAppStateDataTask(this, "no params yet");
				x.execute();
			}
		}else{
			UpdateClientAppStateDataTask x = new UpdateClientAppStateDataTask(this, "no params yet");
			x.execute();
		}

	}
	/**
	 * The string passed to the constructor is ignored; only the Context is kept.
	 */
	protected class UpdateClientAppStateDataTask extends AsyncTask<Context, Integer, String> {

		private Context cntx = null;

		private clientStateData state;

		public UpdateClientAppStateDataTask(Context cn, String p){
			cntx = cn;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {

				ChocoApi api = new ChocoApi();
				MyApplication appState = ((MyApplication)getApplicationContext());

				if (appState.getCurrentUserId()>0){
					api.setupUserAccessToken(appState.getUserToken());
				}

				state = api.getClientStateData();
			}catch (Exception e){
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			updateClientAppStateData(state);
		}
	}

	/**
	 * A failed request keeps the previous data and its old timestamp, so the next
	 * checkClientAppStateData call tries again.
	 */
	public void updateClientAppStateData(clientStateData state){

		// the state request may have failed
		if (state == null) {
			return;
		}

		// Stamped with the local time of arrival, in seconds, which the 60-second check in
		// checkClientAppStateData compares against.
		Long tsLong = System.currentTimeMillis()/1000;
		state.timestamp = tsLong;

		clientStateData = state;
	}


	/**
	 * Reads the default shared preferences, not the session file: 0 gives the email address and
	 * any other value the name, empty string when unset.
	 */
	public String getUserEmailOrName(Integer which){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String out;
		if ( which.equals(0)){
			out = settings.getString("photo.email_to", "");
		}else{
			out = settings.getString("photo.email_to_name", "");
		}
		return out;
	}


	/**
	 * Sends the GCM token to the server under the stored user's access token; the returned result
	 * is kept but not read.
	 */
	protected class UpdateGoogleCloudMessagingTokenTask extends AsyncTask<Context, Integer, String> {

		private Boolean result = false;
		private String newToken;

		public UpdateGoogleCloudMessagingTokenTask( String token ){
			this.newToken = token;
		}

		@Override
		protected String doInBackground(Context... arg0) {
			try {

				ChocoApi api = new ChocoApi();
				MyApplication appState = ((MyApplication)getApplicationContext());

				if (appState.getCurrentUserId()>0){
					api.setupUserAccessToken(appState.getUserToken());
				}

				this.result = api.updateGoogleCloudMessagingToken( this.newToken );

			} catch (Exception e) {
				Log.e("XXXX GCM", "GCM UpdateGoogleCloudMessagingTokenTask: "+e.getMessage() );
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}
	}


}

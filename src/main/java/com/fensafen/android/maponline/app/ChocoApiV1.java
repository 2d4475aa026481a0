/*
 * Sends HTTP requests to a backend whose base URL comes from the "maponline.api" system property,
 * and turns the JSON replies into app objects. Each public method gets a client from
 * getRestClient, which attaches the stored access token, a timestamp and the Android API level;
 * the method then adds its own parameters, executes the request and parses the reply. Most replies
 * are accepted only when "apiStatus" equals 200, with their data under "result"; updateGpsLocation
 * checks "meta.code" instead. Errors do not propagate: network and parsing errors are logged, and
 * the method returns false, null, an empty or partly filled object, or nothing.
 * setupUserAccessToken should run before any call that needs the token, since the token is read
 * when each client is built.
 */
package com.fensafen.android.maponline.app;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.fensafen.android.maponline.lg.GeneralLgObject;
import com.fensafen.android.maponline.lg.MapBounds;
import com.fensafen.android.maponline.lg.MapObject;
import com.fensafen.android.maponline.lg.Translations;
import com.fensafen.android.maponline.lg.Vehicle;
import com.fensafen.android.maponline.lg.clientStateData;
import com.fensafen.android.maponline.utils.RequestMethod;
import com.fensafen.android.maponline.utils.RestClient;
import com.fensafen.android.maponline.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChocoApiV1 {



    public static final String TAG = "MAPON_API_V1";
    /**
     * Shared by all instances. Endpoints are appended to it with no separator, so each path starts
     * with either "/" or "?".
     */
    public static String CHOCO_API_BASE_URL = "https://backend.example/api";

    /**
     * Starts empty rather than null so the equals check in getRestClient works before any token is
     * set. While it is empty, requests carry an empty "token" parameter and no authorization
     * header.
     */
    private String userAccessToken = "";
    public ChocoApiV1(){
        // The field is static, so creating any new instance resets the base URL for every existing
        // instance too; it falls back to the default when the property is unset.
        this.CHOCO_API_BASE_URL = System.getProperty("maponline.api", "https://backend.example/api");

    }

    public void setupUserAccessToken(String aToken){

        // getRestClient reads this on each request, and log and getClientStateData also send it as
        // "accessToken". A null here would make the next request throw when getRestClient compares
        // it with "".
        this.userAccessToken = aToken;
    }


    /**
     *  v1 api:   POST  /notification/<notificationid>/update
     *
     * @return true when the server confirmed the update
     */


    public Boolean updateNotification(Integer notificationId, Integer recipient_notified, Integer recipient_action_done){
        // notificationId must not be null, since toString is called on it; an id of 42 gives the
        // path "/notification/42/update".
        RestClient client = getRestClient("/notification/"+notificationId.toString()+"/update");
        // Each flag is sent only when given, so passing null leaves that field out of the request
        // instead of sending a value.
        if(recipient_notified != null) {
            client.AddParam("recipient_notified", recipient_notified.toString());
        }
        if(recipient_action_done != null) {
            client.AddParam("recipient_action_done", recipient_action_done.toString());
        }
        // If the request fails, the method returns false before any response is read.
        try {
            client.Execute(RequestMethod.POST);
        } catch (Exception e) {
            Log.v("XXXXX", "XXXXX api.setupUserAccessToken exception" + e.getMessage());
            return false;
        }


        String result = client.getResponse();

        Log.v("XXXXX", "XXXXX api.updateNotification "+result);

        // Returns true only when apiStatus is 200 and the reply contains
        // result.notification.recipient_notified. A missing key throws JSONException, which is
        // caught and leads to false. The value read is not compared with what was sent.
        try {

            JSONObject jsonO = new JSONObject(result);
            Integer resultCode = jsonO.getInt("apiStatus");
            if (resultCode == 200) {
                JSONObject response = jsonO.getJSONObject("result");
                JSONObject notifJ = response.getJSONObject("notification");
                String resultT = notifJ.getString("recipient_notified");
                return true;
            }
        } catch (JSONException jue) {
            Log.e("MYAPP", "exception", jue);
        } catch (Exception e) {
            Log.e("MYAPP", "exception", e);
        }

        return false;

    }
    /**
     * Posts the position as "lat" and "lng" strings made by Double.toString, so 59.437 becomes
     * "59.437". The method returns nothing, so callers cannot tell whether the update succeeded.
     */
    public void updateGpsLocation(Location loc) {

        RestClient client = getRestClient("?act=updateLocation");
        client.AddParam("lat", Double.toString(loc.getLatitude()));
        client.AddParam("lng", Double.toString(loc.getLongitude()));
        try {
            client.Execute(RequestMethod.POST);
        } catch (Exception e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 2");
            Log.e("MYAPP", "exception", e);
            e.printStackTrace();
            return;
        }
        String result = client.getResponse();


        Log.v("XXXXXXXXxx", "XXXXX: state 1");


        // This reply is checked through meta.code, read as a string and parsed, not through
        // apiStatus as in the other calls. A non-numeric code throws NumberFormatException, which
        // the generic handler catches. Every outcome is only logged.
        try {

            JSONObject jsonO = new JSONObject(result);
            JSONObject jsonMeta = jsonO.getJSONObject("meta");
            String resultCode = jsonMeta.getString("code");

            Log.v("XXXXXXXXxx", "XXXXX: state 2 " + resultCode);
            if (Integer.parseInt(resultCode) == 200) {
                JSONObject response = jsonO.getJSONObject("response");
                JSONObject image = response.getJSONObject("image");


            }
        } catch (JSONException e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 4 API update ghps");
            Log.e("MYAPP", "exception", e);
        } catch (Exception e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 5");
            Log.e("MYAPP", "exception", e);
        }

    }


    /** @desc: set GCM
     *
     * @param token
     */
    public Boolean updateGoogleCloudMessagingToken(String token) {

        // The token goes out as "gcmToken". Success requires the server to echo the same string
        // back under result.token.token.
        RestClient client = getRestClient("/token/update/gcm");
        client.AddParam("gcmToken", token);
        try {
            client.Execute(RequestMethod.POST);
        } catch (Exception e) {
            return false;
        }

        String result = client.getResponse();


        try {

            // getInt throws when apiStatus is missing or not numeric; the catch below logs it and
            // the method returns false.
            JSONObject jsonO = new JSONObject(result);
            Integer resultCode = jsonO.getInt("apiStatus");
            if (resultCode == 200) {
                JSONObject response = jsonO.getJSONObject("result");

                JSONObject resmeta = response.getJSONObject("token");

                String tokenTest = resmeta.getString("token");

                // The echoed token is compared with the one sent. A mismatch is logged through
                // Utils.logError and the method falls through to false.
                if (tokenTest.equals(token)) {

                    return true;
                }
                else{
                    Utils.logError("chocoapi", "GCM sendRegistrationToServer2-chocoapi - not matching token", null);
                }


            }
        } catch (JSONException e) {
            Utils.logError("chocoapi", "GCM sendRegistrationToServer2-chocoapi-1", e);
        } catch (Exception e) {
            Utils.logError("chocoapi", "GCM sendRegistrationToServer2-chocoapi-2", e);
        }
        return false;

    }

    public void log(String type, String ctx, String msg, String errThrown,String vCode,String vName, Integer userId){

        // Unlike most calls, this one also sends the access token as an explicit "accessToken"
        // parameter, next to the "token" parameter that getRestClient adds.
        RestClient client = getRestClient("?act=log&key=API_KEY_PLACEHOLDER");
        client.AddParam("accessToken", userAccessToken);
        client.AddParam("errThrown", errThrown);
        // userId must not be null, because toString is called on it before the request is built;
        // the other strings are passed as given.
        client.AddParam("userId", userId.toString());
        client.AddParam("message", msg);
        client.AddParam("type", type);
        client.AddParam("context", ctx);
        client.AddParam("versionCode", vCode);
        client.AddParam("versionName", vName);

        Log.v("XXXX4", "XXXX4log  serverisse logi: "+msg);

        // The response is fetched and discarded. Errors from sending are caught here and only
        // written to the verbose log.
        try {
            client.Execute(RequestMethod.POST);
            client.getResponse();
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            Log.v("XXXX4", "XXXX4log  exec "+exceptionAsString);
        }
    }


    /**
     * v1 api:
     * POST  ?act=markersList
     *
     * @return
     */
    public ArrayList<MapObject> getMarkers(String filtering, MapBounds bounds, String lang) {



        // Returned as is on every failure path, so an empty list can mean no markers, an
        // unreachable server or an unreadable reply.
        ArrayList<MapObject> placesOut = new ArrayList<MapObject>();
        // With no bounds the query carries "bounds=none". Otherwise it carries zoom, centre and
        // the corner strings from MapBounds; zoom 12 gives
        // "&zoom=12&lat=...&lng=...&tl=...&br=...".
        String b = "&bounds=none";
        if(bounds != null) {
            b = "&zoom="+bounds.zoomLevel;
            b += "&lat="+bounds.getCenterLat();
            b += "&lng="+bounds.getCenterLng();
            b += "&tl="+bounds.getTopLeftString();
            b += "&br="+bounds.getBottomRightString();
        }
        // The filter and language strings are joined directly into the endpoint text, so the URL
        // reads base?act=markersList&wrapInfo=1&vehicleFiltering=F&forceAndroidLang=L, followed by
        // the bounds part.
        RestClient client = getRestClient("?act=markersList&wrapInfo=1&vehicleFiltering="+filtering+"&forceAndroidLang="+lang+b);



        MapObject placeItem = new MapObject();

        String result;
        try {
            client.Execute(RequestMethod.POST);
            result = client.getResponse();
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            Log.v("XXXX4", "XXXX4  exec "+exceptionAsString);
            return placesOut;
        }


        try {

            JSONObject jsonO = new JSONObject(result);
            // apiStatus is read as a string and then parsed, so both 200 and "200" pass. Any other
            // status leaves the list empty.
            String resultCode = jsonO.getString("apiStatus");
            if (Integer.parseInt(resultCode) == 200) {
                JSONObject response = jsonO.getJSONObject("result");
                JSONArray jsa = response.getJSONArray("markers");
                // Markers are added one at a time. If a later item lacks a key or holds a
                // non-numeric value, the exception is caught below and the markers parsed before
                // it are still returned.
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jitem = jsa.getJSONObject(i);
                    placeItem = new MapObject();

                    placeItem.infoText = jitem.getString("info");
                    // Numeric fields arrive as strings and are parsed here. Integer.parseInt
                    // throws NumberFormatException on a value such as "", and the generic catch
                    // handles it.
                    placeItem.pid = Integer.parseInt(jitem.getString("pid"));
                    placeItem.vehicle_id = Integer.parseInt(jitem.getString("vehicle_id"));
                    placeItem.setLatLng(Double.parseDouble(jitem.getString("lat")),Double.parseDouble(jitem.getString("lng")));
                    placeItem.orderRequestUri = jitem.getString("orderRequestUri");
                    // Each flag is true for any value above zero: "1" or "2" gives true, while "0"
                    // or "-1" gives false.
                    placeItem.showAsOnline = Integer.parseInt(jitem.getString("showAsOnline")) > 0;
                    placeItem.isOrderable = Integer.parseInt(jitem.getString("isOrderable")) > 0;
                    String buttonText = jitem.getString("orderingButtonText");
                    // An empty button text leaves whatever value MapObject already holds for
                    // orderingButtonText.
                    if(buttonText != null && !buttonText.isEmpty()) {
                        placeItem.orderingButtonText = buttonText;
                    }
                    placesOut.add(placeItem);
                }

            }
        } catch (JSONException e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 4");
            Log.e("MYAPP", "exception", e);

        } catch (Exception e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 5");
            Log.e("MYAPP", "exception", e);
        }

        if (placesOut.size() > 1) {
        }

        return placesOut;
    }


    /**
     * v1 api:
     * POST  /translations
     *
     * @return
     */
    public Translations getTranslations(String lang) {

        // The language is passed in the query part of the path, although the request is sent as
        // POST.
        RestClient client = getRestClient("/translations/?lang="+lang);
        // Returned in every case. It stays empty when the request fails or apiStatus is not 200.
        Translations transOut = new Translations();

        String result;
        try {
            client.Execute(RequestMethod.POST);
            result = client.getResponse();
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            Log.v("XXXX4", "XXXX4  exec "+exceptionAsString);
            return transOut;
        }

        try {

            JSONObject jsonO = new JSONObject(result);
            String resultCode = jsonO.getString("apiStatus");
            if (Integer.parseInt(resultCode) == 200) {
                JSONObject response = jsonO.getJSONObject("result");
                JSONArray jsa = response.getJSONArray("translations");
                // Each tkey/tval pair is passed to Translations.add in reply order. A bad entry
                // stops the loop, and the pairs added before it are kept.
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jitem = jsa.getJSONObject(i);

                    transOut.add(jitem.getString("tkey"),jitem.getString("tval"));
                }
            }
        } catch (JSONException e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 4");
            Log.e("MYAPP", "exception", e);

        } catch (Exception e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 5");
            Log.e("MYAPP", "exception", e);
        }

        return transOut;
    }


    /**
     * v1 api:
     * POST  ?act=vehiclesList
     *
     * @return
     */
    public ArrayList<Vehicle> getVehicles() {

        // Stays empty on failure or a status other than 200, and holds only the earlier vehicles
        // if an item fails partway through the list.
        ArrayList<Vehicle> itemsOut = new ArrayList<Vehicle>();

        RestClient client = getRestClient("?act=vehiclesList");

        String result;
        try {
            client.Execute(RequestMethod.POST);
            result = client.getResponse();
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            Log.v("XXXX4", "XXXX4  exec "+exceptionAsString);
            return itemsOut;
        }


        Log.v("XXXX4", "XXXX4  HEADING TO NEXT step");
        try {

            JSONObject jsonO = new JSONObject(result);
            String resultCode = jsonO.getString("apiStatus");
            if (Integer.parseInt(resultCode) == 200) {
                // Here the list is read from the top level of the reply, not from under "result"
                // as in the other calls.
                JSONArray jsa = jsonO.getJSONArray("vehiclesList");



                Log.v("XXXX4", "XXXX4  vehiclesList JSON cnt " + jsa);

                for (int i = 0; i < jsa.length(); i++) {

                    JSONObject jitem = jsa.getJSONObject(i);
                    Vehicle vitem = new Vehicle();

                    // id, isActive and ordering arrive as numeric strings and are parsed.
                    // scaleOnAndroid uses getDouble, which in org.json accepts either a number or
                    // a numeric string.
                    vitem.id = Integer.parseInt(jitem.getString("id"));
                    vitem.systemName = jitem.getString("humanName");
                    vitem.iconUri = jitem.getString("iconUri");
                    vitem.isActive = Integer.parseInt(jitem.getString("isActive"));
                    vitem.ordering = Integer.parseInt(jitem.getString("ordering"));
                    vitem.scaleOnAndroid = jitem.getDouble("scaleOnAndroid");
                    vitem.humanName = jitem.getString("humanName");

                    itemsOut.add(vitem);
                }

            }
        } catch (JSONException e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 4");
            Log.e("MYAPP", " XXXXX  JSONException", e);

        } catch (Exception e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 5");
            Log.e("MYAPP", "XXXXX   Exception", e);
        }

        return itemsOut;

    }



    /**
     * v1 api:
     * POST  ?act=getClientStateData
     *
     * @return
     */
    public clientStateData getClientStateData() {

        // Returned in every case; its dataLoaded flag tells callers whether the counts came from
        // the server.
        clientStateData clientState = new clientStateData();

        RestClient client = getRestClient("?act=getClientStateData&key=API_KEY_PLACEHOLDER");
        // As in log, the token is sent again as an explicit "accessToken" parameter, next to the
        // "token" parameter from getRestClient.
        client.AddParam("accessToken", userAccessToken);
        client.AddParam("loadUserRelatedActiveOrders", "1");

        String result;
        try {
            client.Execute(RequestMethod.POST);
            result = client.getResponse();
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            Log.v("XXXX4", "XXXX4  exec " + exceptionAsString);
            return clientState;
        }


        try {

            JSONObject jsonO = new JSONObject(result);
            String resultCode = jsonO.getString("apiStatus");
            if (Integer.parseInt(resultCode) == 200) {
                JSONObject response = jsonO.getJSONObject("result");


                clientState.allRelatedOrdersCount = Integer.parseInt(response.getString("allRelatedOrdersCount"));
                clientState.orderRequestsNotificationCount = Integer.parseInt(response.getString("orderRequestsNotificationCount"));
                clientState.ordersAsDriverRequested = Integer.parseInt(response.getString("ordersAsDriverRequested"));
                clientState.ordersAsDriverActive = Integer.parseInt(response.getString("ordersAsDriverActive"));
                clientState.ordersAsClientRequested = Integer.parseInt(response.getString("ordersAsClientRequested"));
                clientState.ordersAsClientActive = Integer.parseInt(response.getString("ordersAsClientActive"));
                // Set only after all six counts parse. If one fails, the counts assigned before it
                // stay in the object but dataLoaded is not set here, so the counts can be relied
                // on only when it is true.
                clientState.dataLoaded = true;

            }
        } catch (JSONException e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 14");
            Log.e("MYAPP", "exception", e);
        } catch (Exception e) {
            Log.v("XXXXXXXXxx", "XXXXX: error 15");
            Log.e("MYAPP", "exception", e);
        }

        return clientState;
    }


    /** @desc: create anonymous user
     *
     *
     * @param checkToken
     */
    public GeneralLgObject checkAndcreateAnonymousUser(String checkToken) {
        // null is the result for every failure: no response, apiStatus other than 200, unreadable
        // JSON, an empty token, or a user id that is not positive.
        GeneralLgObject ret = null;

        RestClient client = getRestClient("/user/create/anonymous");
        // A non-null checkToken is sent as "checkTokenFirst"; with null the parameter is left out.
        if(checkToken != null) {
            client.AddParam("checkTokenFirst", checkToken);
        }
        try {
            client.Execute(RequestMethod.POST);
        } catch (Exception e) {
            return ret;
        }

        String result = client.getResponse();


        try {

            JSONObject jsonO = new JSONObject(result);
            Integer resultCode = jsonO.getInt("apiStatus");
            if (resultCode == 200) {
                JSONObject response = jsonO.getJSONObject("result");

                String tokenTest = response.getString("token");
                Integer uidTest = response.getInt("user_id");
                // Both values must be usable before an object is built, so user_id 0 or an empty
                // token gives null.
                if (tokenTest != null && !tokenTest.equals("") && uidTest != null && uidTest > 0) {

                    GeneralLgObject tokenData = new GeneralLgObject();
                    tokenData.tokenString = tokenTest;
                    tokenData.userId = uidTest;

                    Log.v("XXXXXXXX createAnonymousUser", "createAnonymousUser: " + uidTest.toString());
                    return tokenData;
                }


            }
        } catch (JSONException jue) {
            Log.e("MYAPP", "exception", jue);
        } catch (Exception e) {
            Log.e("MYAPP", "exception", e);
        }
        return null;
    }



    /** @desc: debug if user token is valid and correct.
     *
     *
     * @param checkToken
     */
    public GeneralLgObject debugToken(String checkToken) {
        // Returned when the server can't be reached or its answer can't be read; null means the
        // server did not confirm the token.
        GeneralLgObject ret = new GeneralLgObject();
        ret.successfulApiCall = false;

        RestClient client = getRestClient("/token/debug");
        if(checkToken != null) {
            client.AddParam("checkToken", checkToken);
        }
        try {
            // Unlike the other calls, this one uses GET.
            client.Execute(RequestMethod.GET);
        } catch (Exception e) {
            return ret ;
        }

        String result = client.getResponse();


        try {

            JSONObject jsonO = new JSONObject(result);
            Integer resultCode = jsonO.getInt("apiStatus");
            if (resultCode == 200) {
                JSONObject response = jsonO.getJSONObject("result");

                String tokenTest = response.getString("tokenString");
                Integer uidTest = response.getInt("userId");
                Integer isAnonymous = response.getInt("userIsAnonymous");
                // userIsAnonymous is read before this check. A reply that lacks it therefore
                // counts as unreadable and yields ret, even when the token and id are valid.
                if(tokenTest != null && !tokenTest.equals("") && uidTest != null && uidTest > 0) {

                    GeneralLgObject tokenData = new GeneralLgObject();
                    tokenData.userId = uidTest;
                    tokenData.tokenString = tokenTest;
                    tokenData.isAnonymous = isAnonymous;
                    // The only outcome with this flag set. The token string it carries comes from
                    // the server and is not compared with checkToken.
                    tokenData.successfulApiCall = true;

                    Log.v("XXXXXXXX debugToken", "xxxx debugToken: "+uidTest.toString()+" / a:"+isAnonymous.toString());
                    return tokenData;
                }


            }
        } catch (JSONException jue) {
            Log.e("MYAPP", "exception", jue);
            return ret;
        } catch (Exception e) {
            Log.e("MYAPP", "exception", e);
            return ret;
        }
        return null;
    }


    /**
     * Builds the client for every call. It joins the base URL and endPoint, always adds a "token"
     * parameter (empty when none is set) and adds the "X-Authorization-token" header only when a
     * token is set. It also adds "ts" as whole seconds since the epoch and "androidApiLevel" from
     * Build.VERSION.SDK.
     */
    private RestClient getRestClient(String endPoint) {

        String api_url = this.CHOCO_API_BASE_URL + endPoint;

        Log.v("XXXXXapi", "XXXXXapi url : "+api_url);
        RestClient client = new RestClient(api_url);
        client.AddParam("token", this.userAccessToken);

        if (!this.userAccessToken.equals("")) {
            client.AddHeader("X-Authorization-token", this.userAccessToken);
        }

        // Integer division drops the milliseconds, so 12,999 ms gives "12".
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        client.AddParam("ts", ts);

        client.AddParam("androidApiLevel", Build.VERSION.SDK);

        return client;
    }

}

/*
 * Forwards every call unchanged to one ChocoApiV1 instance created in the constructor and returns
 * its results as they come. Callers set the access token once through setupUserAccessToken. The
 * wrapped object reads that token each time it builds a request, so the token applies to every
 * request made afterwards.
 */
package com.fensafen.android.maponline.app;

import android.location.Location;

import com.fensafen.android.maponline.lg.GeneralLgObject;
import com.fensafen.android.maponline.lg.MapBounds;
import com.fensafen.android.maponline.lg.MapObject;
import com.fensafen.android.maponline.lg.Translations;
import com.fensafen.android.maponline.lg.Vehicle;
import com.fensafen.android.maponline.lg.clientStateData;

import java.util.ArrayList;

/**
 * Primary object: use this class as interface between api classes
 */
public class ChocoApi {
    /**
     * Public, so callers can also reach the wrapped object directly; calls made that way share the
     * same token as calls made through this class.
     */
    public ChocoApiV1 api;
    public ChocoApi(){
        this.api = new ChocoApiV1();
    }

    /**
     * aToken must not be null, because the wrapped client compares the stored token with an empty
     * string on every request.
     */
    public void setupUserAccessToken(String aToken){
        this.api.setupUserAccessToken(aToken);
    }
    public void log(String type, String ctx, String msg, String errThrown, String vCode, String vName,Integer userId){
        this.api.log(type, ctx, msg, errThrown, vCode, vName, userId);

    }

    public void updateGpsLocation(Location loc){
        this.api.updateGpsLocation(loc);
    }
    public ArrayList<MapObject> getMarkers(String filtering,MapBounds bounds,String lang){
        return this.api.getMarkers(filtering, bounds, lang);

    }
    public ArrayList<Vehicle> getVehicles(){
        return this.api.getVehicles();
    }
    public Translations getTranslations(String lng){
        return this.api.getTranslations(lng);
    }
    public clientStateData getClientStateData(){
        return this.api.getClientStateData();
    }

    public Boolean updateGoogleCloudMessagingToken(String newToken){
        return this.api.updateGoogleCloudMessagingToken(newToken);
    }
    public Boolean updateNotification(Integer notificationId, Integer recipient_notified, Integer recipient_action_done){
        return this.api.updateNotification(notificationId,recipient_notified,recipient_action_done);
    }
    public GeneralLgObject checkAndcreateAnonymousUser(String checkToken){
        return this.api.checkAndcreateAnonymousUser(checkToken);
    }
    public GeneralLgObject debugToken(String checkToken){
        return this.api.debugToken(checkToken);
    }

}

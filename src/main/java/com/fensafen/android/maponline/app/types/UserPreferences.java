/*
 * Holds which social accounts are linked, stored as integers, plus a notification list and a
 * category id list that both start empty.
 */
package com.fensafen.android.maponline.app.types;

import java.util.ArrayList;

public class UserPreferences {

    public Integer connectedToFacebook = 0;
    public Integer connectedToFoursquare = 0;
    public Integer connectedToTwitter = 0;
    public ArrayList<ChocoNotification> notifications = new ArrayList<>();
    public ArrayList<Integer> categories = new ArrayList<>();

}

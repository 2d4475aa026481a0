/*
 * Data holder for an order request between two users: ids, phone and extra info, driver and client
 * role flags, each side's status, and the start location as GPS, address and country code.
 */
package com.fensafen.android.maponline.lg;

import com.google.android.gms.maps.model.LatLng;

public class OrderRequest {
   public Integer id;
   public Integer postId;
   public Integer requestFromUserId;
   public Integer requestToUserId;

   public String contactPhone = "";
   public String extraInfo = "";

   public Boolean asDriver;
   public Boolean asClient;


   public String requestFromStatus;
   public String requestToStatus;





   public LatLng startLocationGps;
   public String startLocationAddress;
   public String startLocationCountryCode;


}

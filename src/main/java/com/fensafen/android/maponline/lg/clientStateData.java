/*
 * Snapshot of a user's order counts by role and state, a notification count, a dataLoaded flag and
 * a Long timestamp.
 */
package com.fensafen.android.maponline.lg;

public class clientStateData {
    public Integer  userId ;

    public Integer isAnonymousUser;
    public Integer allRelatedOrdersCount;

    public Integer ordersAsClientRequested;
    public Integer ordersAsDriverRequested;

    public Integer ordersAsClientActive;
    public Integer ordersAsDriverActive;

    public Integer orderRequestsNotificationCount;


    public Boolean dataLoaded = false;
    public Long timestamp = 0l;
}

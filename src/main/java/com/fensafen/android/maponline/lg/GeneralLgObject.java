/*
 * Data holder for a user id, token string, anonymous flag and API call success.
 */
package com.fensafen.android.maponline.lg;

public class GeneralLgObject {

    public Integer userId;
    public String tokenString;
    public Integer isAnonymous;
    public Boolean successfulApiCall;

}

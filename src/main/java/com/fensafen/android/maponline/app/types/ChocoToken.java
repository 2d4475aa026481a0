/*
 * Data holder for a token string, its owner type and a foreign username.
 */
package com.fensafen.android.maponline.app.types;

public class ChocoToken {
    public String token = "";
    public String ownerType = "";
    public String foreignUsername = "";

}

/*
 * Extends User with login state: access token, logged-in flag and point total behind getters and
 * setters, plus public fields for the last login error. Defaults are an empty string, false and
 * zero.
 */
package com.fensafen.android.maponline.app.types;

public class ProfileUser extends User {

    private String accessToken = "";
    private Boolean logged = false;
    private Integer totalPoints = 0;
    public Integer loginErrorCode = 0; // last error code, if any
    public String loginErrorMessage = ""; // last error message, if any

    public String getAccessToken() {
        return this.accessToken;
    }

    public Boolean isLogged() { return this.logged; }

    public Integer getTotalPoints() { return totalPoints; }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setIsLogged(Boolean logged) {
        this.logged = logged;
    }

    public void setTotalPoints(Integer tp) {
        this.totalPoints =  tp;
    }

}

/*
 * Plain data holder for one notification: read flags, texts, and an action with its id.
 */
package com.fensafen.android.maponline.app.types;

public class ChocoNotification {

    public Integer read = 0;
    public Integer updateRead = 0;
    public String title = "";
    public String type = "";
    public String message = "";
    public String action = "";
    public Integer actionId = 0;
    public Integer notificationId;
}

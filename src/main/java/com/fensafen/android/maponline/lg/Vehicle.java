/*
 * Vehicle type data: names, icon URI, scale, active flag and ordering, plus the icon's view,
 * loaded flag and bitmap.
 */
package com.fensafen.android.maponline.lg;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class Vehicle {

    public String systemName = "";
    public Double scaleOnAndroid = 2.0;
    public String iconUri = "";
    public Integer id = 0;
    public Integer isActive = 0;
    public Integer ordering = 0;
    public String humanName = "";

    public ImageView iconImageView = null;
    public Boolean imgfileLoaded = false;
    public Bitmap iconBitmap = null;
}

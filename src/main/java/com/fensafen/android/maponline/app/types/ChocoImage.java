package com.fensafen.android.maponline.app.types;

import android.graphics.Bitmap;

/**
 * Plain data holder for an image record; the last two fields hold the decoded bitmap once it is
 * loaded.
 */
public class ChocoImage {

    public String snapUrl = "";
    public String url = "";
    public String thumbUrl = "";
    public String createdSnapALphaId = "";
    public Integer id = 0;

    public Boolean loaded = false; // cache loaded image , it is simple dto
    public Bitmap resorce = null; // store loaded image

}

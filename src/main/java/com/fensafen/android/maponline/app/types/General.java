/*
 * Data holder for a listed item: ids, category and icon, plain and translated titles, dark and
 * light image URLs, a checked flag and parent and place links.
 */
package com.fensafen.android.maponline.app.types;

public class General {
    public Integer dealId = 0;
    public Integer id = 0;
    public String dataType = "";
    public String data = "";
    public String category = "";
    public String icon = "";
    public String title = "";
    public String titleTranslated = "";
    public String urlDark = "";
    public String urlLight = "";
    public String imageUrl = "";
    public String lightImageUrl = "";
    public Boolean checked = false;
    public Integer parentId = 0;
    public Integer placeId = 0;
    public String placeBrandName="";
}

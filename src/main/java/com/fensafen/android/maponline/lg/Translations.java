/*
 * Key-to-text translation table backed by a public HashMap; add overwrites a value already stored
 * under the same key.
 */
package com.fensafen.android.maponline.lg;

import com.fensafen.android.maponline.utils.Utils;

import java.util.HashMap;

public class Translations {

    public HashMap<String, String> tmapping = new HashMap<>();

    public void add(String key, String value) {
        tmapping.put(key, value);
    }
    /**
     * On a miss it returns the key itself and logs it through Utils.logError; a hit returns the
     * stored value.
     */
    public String get(String key) {
        String val = key;


        if (tmapping.containsKey( key)) {
            val = this.tmapping.get(key);
        } else {
            Utils.logError("translations", "get translation '" +key +  "' missing ", null);
        }

        return val;
    }


}

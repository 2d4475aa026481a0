/*
 * Static helpers for error reporting: logError takes its arguments and does nothing,
 * stringifyException turns a throwable into text, and getSystemInfoString describes the device
 * build.
 */
package com.fensafen.android.maponline.app;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

public class ChocoHelper {


    /**
     * @desc: common logging hook, does nothing here
     */
    public static void logError(Context c, String type, String message, Integer dealId) {
    }

    /**
     * Null gives an empty string. Otherwise the result is the exception's toString, then ",\n
     * stackTrace", then the full printed stack trace, which itself begins with that same toString
     * line.
     */
    public static String stringifyException(Throwable e) {
        if (e == null) {
            return "";
        }
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return e.toString() + ",\n stackTrace" + result.toString();
    }

    /**
     * Builds one "name: value" line per field, each ending in a newline. The default locale's
     * three-letter ISO language code comes last, such as "eng" for English.
     */
    public static String getSystemInfoString() {
        String systemData = "";
        systemData += "Build.VERSION.SDK: " + Build.VERSION.SDK + "\n";
        systemData += "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\n";
        systemData += "Build.BOARD: " + Build.BOARD + "\n";
        systemData += "Build.BRAND: " + Build.BRAND + "\n";
        systemData += "Build.DISPLAY: " + Build.DISPLAY + "\n";
        systemData += "Build.FINGERPRINT: " + Build.FINGERPRINT + "\n";
        systemData += "Build.ID: " + Build.ID + "\n";
        systemData += "Build.TAGS: " + Build.TAGS + "\n";
        systemData += "Build.MANUFACTURER: " + Build.MANUFACTURER + "\n";
        systemData += "Build.MODEL: " + Build.MODEL + "\n";
        systemData += "Build.PRODUCT: " + Build.PRODUCT + "\n";
        systemData += "Locale.getISO3Language: " + Locale.getDefault().getISO3Language() + "\n";
        return systemData;
    }
}

/*
 * Fixed set of HTTP request verbs a request can use.
 */
package com.fensafen.android.maponline.utils;

public enum RequestMethod 
{
    GET,
    POST,
    PUT,
    DELETE
}

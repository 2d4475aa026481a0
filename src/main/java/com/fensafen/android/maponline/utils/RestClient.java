/*
 * Builds and sends one HTTP request through HttpURLConnection: parameters and headers are
 * collected first, then Execute encodes the parameters, opens the connection, writes or appends
 * them, and stores the whole answer body for getResponse.
 */
package com.fensafen.android.maponline.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One HTTP call: GET and DELETE carry the params in the URL's query, POST and PUT in a form-encoded
 * body. A failed connection throws; with an error status the server's answer is still the response.
 */
public class RestClient {

    private String url;
    /**
     * Stays null until an Execute finishes reading a body; an Execute that throws leaves the
     * earlier value in place.
     */
    private String response = null;
    /**
     * Pairs keep insertion order and duplicate names are sent as given.
     */
    private ArrayList<String[]> params = new ArrayList<String[]>();
    private ArrayList<String[]> headers = new ArrayList<String[]>();

    public RestClient(String url) {
        this.url = url;
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void AddHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public String getResponse() {
        return response;
    }

    public void Execute(RequestMethod method) throws Exception {
        String query = "";
        for (String[] p : params) {
            // Both parts are UTF-8 form-encoded and a null value becomes empty: ("q","a b") and
            // ("x",null) give q=a+b&x=.
            query += (query.isEmpty() ? "" : "&") + URLEncoder.encode(p[0], "UTF-8") + "=" + URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8");
        }

        boolean inUrl = method == RequestMethod.GET || method == RequestMethod.DELETE;
        String target = url;
        if (inUrl && !query.isEmpty()) {
            // A query already in the URL is extended with & rather than starting a second ?.
            target += (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setRequestMethod(method.name());
        for (String[] h : headers) {
            conn.setRequestProperty(h[0], h[1]);
        }
        try {
            if (!inUrl) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }

            // Codes of 400 and above are read from the error stream, so the server's error body
            // becomes the response.
            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Utils.CopyStream(is, body);
            is.close();
            response = body.toString("UTF-8");
            Log.v("XXXXXapi", "XXXXXapi " + method + " " + url + " -> " + conn.getResponseCode());
        } finally {
            // Runs also when writing or reading throws, so the connection is released either way.
            conn.disconnect();
        }
    }
}

/*
 * Runs one error report in the background and hands it to ChocoApi.log. The constructor captures
 * the report fields. doInBackground fills in a default user id and version code before the call.
 * Any failure is written only to the local log, so the task always finishes with an empty result.
 */
package com.fensafen.android.maponline.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fensafen.android.maponline.MyApplication;
import com.fensafen.android.maponline.app.ChocoApi;
import com.fensafen.android.maponline.app.ChocoHelper;

public class pushErrorToServerTask extends AsyncTask<Context, Integer, String> {

    public pushErrorToServerTask(Context cn, String type, String contx, String msg, String stackTrace, Integer versionCode, String versionName) {
        super();
        cntx = cn;
        ltype = type;
        lerrcontx = contx;
        lerrMsg = msg;
        thrownError = stackTrace;
        vCode = versionCode;
        vName = versionName;
    }

    private Context cntx = null;
    private String ltype = null;
    private String lerrcontx = null;
    private String lerrMsg = null;
    private String thrownError = null;
    private Integer vCode = null;
    private String vName = null;

    /**
     * The Context arguments passed to execute are ignored; the report uses only the fields set in
     * the constructor.
     */
    @Override
    protected String doInBackground(Context... params) {
        Log.v("XXXX4","XXXX4log  serverisse logi @pushErrorToServerTask:doInBackground ");

        try {
            // The id stays 0 when there is no application context, or when it reports no current
            // user.
            Integer uid = 0;

            MyApplication ma = (MyApplication) MyApplication.getMyContext();
            if (ma != null) {
                uid = ma.getCurrentUserId();
                if (uid == null) uid = 0;
            }

            // Defaulting to 0 keeps vCode.toString() below from throwing on a null version code.
            if (vCode == null) vCode = 0;

            ChocoApi ca = new ChocoApi();
            ca.log(ltype,
                    lerrcontx,
                    lerrMsg,
                    thrownError,
                    vCode.toString(),
                    vName,
                    uid);
        }
        catch (Exception ee) {
            // Exceptions from the user lookup or the log call stop here, so the task still returns
            // normally.
            Log.v("XXXX4","XXXX4log  serverisse logi @doInBackgroudn failed: " + ee.getMessage());
            Log.v("XXXX4","XXXX4log  serverisse logi @doInBackgroudn failed: " + ChocoHelper.stringifyException(ee));
        }
        return "";
    };

    @Override
    public void onCancelled(String result) {
        super.onCancelled(result);
    }

    /**
     * Only defers to the superclass, because the result carries no information.
     */
    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}

/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil from Google Play services,
 * which no open registry serves. The push service it checks for is the local stand-in in
 * com.google.android.gms.gcm.GoogleCloudMessaging, which is always there, so the check reports
 * success and there is never an error to recover from.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * A plain notice naming the code; only reached for an error the user could fix, which this
     * stand-in never reports.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Push messages are not available (code " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

/*
 * Registers the device with Google Cloud Messaging and reports its registration ID to the backend.
 * updateDevice first checks Play Services. It then resends the ID saved in private preferences,
 * or, when no ID is saved for the current app version, registers on a background AsyncTask that
 * sends the new ID and saves it. The static gcm and regId fields are shared between the caller's
 * thread and that task. updateDevice also passes the context to utility.Iterable.updateDevice.
 */
package com.fenreria.fenreria.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class YDNotificationManager {

    /**
     * The message is a String.format pattern, so a literal percent sign in it must be written as
     * %%.
     */
    static void Log(String message, Object... data) {
        Log.i("YDNotificationManager", String.format(message, data));
    }

    public final static int OK = 0;
    public final static int NO_PLAY_SVCS = 1;
    public final static int NO_PLAY_SVCS_UNRECOVERABLE = 2;
    public final static int IS_REGISTERING = 3;

    public static void updateDevice(Context context) {
        fenreriaUpdateDevice(context);
        com.fenreria.fenreria.utility.Iterable.updateDevice(context);
    }

    private static int fenreriaUpdateDevice(Context context) {
        int status = checkPlayServices(context);
        if (status == OK) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regId = getRegistrationId(context.getApplicationContext());

            // An empty ID means nothing is saved, or the saved ID belongs to another app version;
            // both cases start a fresh registration. IS_REGISTERING only means that the task has
            // started.
            if (regId.isEmpty()) {
                registerInBackground(context);
                status = IS_REGISTERING;
            } else {
                // A valid saved ID is sent again on every call, so an earlier send that failed is
                // retried here.
                sendRegistrationIdToBackend();
                status = OK;
            }
        }

        return status;
    }

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    static GoogleCloudMessaging gcm;
    static String regId;

    private static int checkPlayServices(Context context) {
        int status = OK;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // For a recoverable problem the Play Services error dialog is shown, so the
                // context must be an Activity here. Request code 9000 marks the result that the
                // dialog returns to that Activity.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,PLAY_SERVICES_RESOLUTION_REQUEST).show();
                status = NO_PLAY_SVCS;
            } else {
                Log.i("YDNotificationManager", "This device is not supported.");
                status = NO_PLAY_SVCS_UNRECOVERABLE;
            }
        }
        return status;
    }

    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log("Registration not found.");
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE, which no positive versionCode equals, so
        // an ID saved without a version counts as stale.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log("App version changed.");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("YDNotificationManager", Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException from looking up the app's own package is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void registerInBackground(final Context context) {
        AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // This runs off the main thread because register blocks; the sender ID comes
                    // from Config.getGcmKey().
                    String newId = gcm.register(Config.getGcmKey());
                    regId = newId;
                    // The ID is sent before it is saved, and the save happens even if the
                    // asynchronous send later fails. The next updateDevice then resends the saved
                    // ID.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(context, newId);
                    return true;
                } catch (IOException ex) {
                    // On IOException nothing is saved, so the next updateDevice tries to register
                    // again.
                    Log("An error occurred while registering: %s", ex.getMessage());
                    return false;
                }
            }
        };
        Void[] params = {null, null, null};
        if (task instanceof AsyncTask) {
            task.execute(params);
        } else {
            task.execute(params);
        }
    }

    static void sendRegistrationIdToBackend() {
        // Sends the current user together with regId as read at this moment, so regId must be set
        // first. Both callbacks only log.
        ApiClient.getInstance().registerDevice(SessionManager.getInstance().getCurrentUser(), regId, new Callback<Object>() {

            @Override
            public void success(Object result, Response response) {
                YDNotificationManager.Log("Successfully updated our device on the server! %s", regId);
            }

            @Override
            public void failure(RetrofitError error) {
                YDNotificationManager.Log("An error occurred while updating our device: %s", error.getLocalizedMessage());
            }
        });
    }

    static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log("Saving regId on app version %d", appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; its only caller here is the registration task's background
        // thread.
        editor.commit();
    }

}

package com.fenreria.fenreria.utility;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the outside messaging service the app tells about the device after GCM
 * registration. That service can't be had here, so this only logs the call and lets the code run.
 * Note: inside this package the name hides java.lang.Iterable.
 */
public class Iterable {

    public static void updateDevice(Context context) {
        Log.i("Iterable", "Device update for " + context.getPackageName() + " (messaging service stand-in)");
    }
}

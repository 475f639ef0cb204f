package com.fenreria.fenreria.controllers;

import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.R;

/**
 * Keys the app is configured with, read from resources.
 */
public class Config {

    /**
     * The GCM sender id (the project number) the device registers for push under.
     */
    public static String getGcmKey() {
        return FenreriaApp.getAppContext().getString(R.string.gcm_sender_id);
    }
}

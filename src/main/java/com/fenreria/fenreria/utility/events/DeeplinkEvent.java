package com.fenreria.fenreria.utility.events;

import android.net.Uri;

/**
 * Fired when the user accesses the application via a deeplink URL
 */
public class DeeplinkEvent {

    Uri mUrl;

    /**
     * Keeps the launching Uri unchanged; subscribers parse its path and query.
     */
    public DeeplinkEvent(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}

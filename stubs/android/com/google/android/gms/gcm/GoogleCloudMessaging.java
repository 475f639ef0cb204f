/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging from Google Play services (the
 * retired GCM device push service), which no open registry serves and which no device here can
 * reach. register() does not contact any push service: it returns a registration id made on
 * this device ("local-" and a random UUID), so the app goes on to store it and send it to its
 * backend as it would a real one. Messages arrive only as intents someone sends to the app's
 * receiver; getMessageType reads their "message_type" extra, and one without it is a plain
 * message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Declares IOException as the real call does (the app retries on it); this local one does not
     * throw it.
     */
    public String register(String... senderIds) throws IOException {
        return "local-" + UUID.randomUUID().toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

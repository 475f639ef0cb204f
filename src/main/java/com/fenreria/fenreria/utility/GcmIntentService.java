package com.fenreria.fenreria.utility;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cloudinary.utils.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.controllers.YDNotificationReceiver;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code YDNotificationReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake
 * lock for this service while the service does its work. When the service is finished, it
 * calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final String NOTIF_TITLE = "title";
    private static final String NOTIF_MESSAGE = "alert";
    private static final String NOTIF_URL = "u";
    private static final String NOTIF_ITERABLE = "itbl";

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;
    private static void Log(String msg, Object... args) {
        Log.i("GcmIntentService", String.format(msg, args));
    }

    /**
     * Returns true at the first surrogate pair, which means any character beyond the Basic
     * Multilingual Plane counts. A null or empty message gives false.
     */
    private boolean checkForEmoji(String message) {
        if(message != null) {

            StringBuilder newString= new StringBuilder();
            for(int i=0; i<message.length(); i++) {
                if(i < message.length() - 1 && Character.isSurrogatePair(message.charAt(i), message.charAt(i+1))) {
                    int x = i+1;
                    return true;
                }
                else {
                    newString.append(message.charAt(i));
                }
            }

        }

        return false;
    }

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
                Log("Received: %s", extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        YDNotificationReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle b) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // These defaults apply only when the key is absent from the bundle.
        String title = b.getString(NOTIF_TITLE, "Fenreria");
        String message = b.getString(NOTIF_MESSAGE);
        String uri = b.getString(NOTIF_URL, "fenreria://home");

        //there is an iterable payload associated
        String itblJson = b.getString(NOTIF_ITERABLE, "");
        // When the itbl JSON is present and parses, it replaces all three fields. Keys it lacks
        // fall back to the defaults, not to the bundle values. If parsing fails, the bundle values
        // are kept.
        if(!StringUtils.isBlank(itblJson)) {
            try {
                JSONObject itbl = JSONObjectInstrumentation.init(itblJson);
                title = itbl.has(NOTIF_TITLE) ? itbl.getString(NOTIF_TITLE) : "Fenreria";
                message = itbl.has(NOTIF_MESSAGE) ? itbl.getString(NOTIF_MESSAGE) : null;
                uri = itbl.has(NOTIF_URL) ? itbl.getString(NOTIF_URL) : "fenreria://home";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A process started for the push has not read the saved session yet.
        SessionManager.getInstance().init(getApplicationContext());
        boolean isUserLoggedIn = SessionManager.getInstance().isUserLoggedIn();
        // Nothing is shown or tracked for a logged-out user or a blank message, so the receipt is
        // counted only for notifications actually posted.
        if (!isUserLoggedIn || StringUtils.isBlank(message)) {
            return;
        }

        YDAnalytics.getInstance().trackNotifRec(FenreriaApp.getAppContext());

        // This overrides any URL from either payload.
        if(checkForEmoji(message)) {
            uri = "fenreria://new_emoji";
        }

        Uri uriLink = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriLink);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message);
        mBuilder.setContentIntent(contentIntent);

        Notification notification = mBuilder.build();
        // The notification is dismissed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Masking to the low 28 bits keeps the id a non-negative int and different per
        // millisecond, so a new notification does not replace earlier ones. Ids repeat only every
        // 2^28 ms, about 74.6 hours.
        mNotificationManager.notify((int) (System.currentTimeMillis() & 0xFFFFFFFL), notification);
    }
}

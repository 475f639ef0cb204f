/*
 * Starts the app's shared services once per process and keeps process-wide state: the application
 * context, a device id kept in shared preferences, and a foreground flag. onCreate sets the
 * instance first, then reads or creates the id, then initializes the controllers in a fixed order.
 * onAppForegrounded raises the flag. The lifecycle callbacks count started activities and post
 * AppBackgroundedEvent when the count reaches zero while the flag is up, so each foreground event
 * is matched by at most one background event.
 */
package com.fenreria.fenreria;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.VisitManager;
import com.fenreria.fenreria.controllers.DraftController;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.controllers.YDStartupManager;
import com.fenreria.fenreria.controllers.YDWishSuggestionManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.AppBackgroundedEvent;
import com.fenreria.fenreria.utility.events.AppForegroundedEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.UUID;

/**
 * The Application: holds the app context and the device id, sets up the controllers that nothing
 * else starts, and tells the app when it comes to the foreground or goes to the background.
 */
public class FenreriaApp extends Application {
    private static final String PREFS_NAME = "FenreriaApp";
    private static final String PREF_DEVICE_ID = "App.DeviceId";

    /**
     * Filled in by onCreate before any controller is initialized; null before that.
     */
    public static String DEVICE_ID;

    private static FenreriaApp sInstance;
    /**
     * Static so the static onAppForegrounded can reach it; outside onCreate, only
     * onAppForegrounded sets it and only onActivityStopped clears it.
     */
    private static boolean sInForeground;
    /**
     * Activities started and not yet stopped: each start adds one and each stop removes one.
     */
    private int mStartedActivities;

    public static Context getAppContext() {
        return sInstance;
    }

    /**
     * Called on every screen resume; only a move from the background (or the first launch) is
     * posted.
     */
    public static void onAppForegrounded() {
        if (!sInForeground) {
            sInForeground = true;
            EventManager.getInstance().postEvent(new AppForegroundedEvent());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext returns this instance, not null, for any code run by the
        // setup below.
        sInstance = this;
        sInForeground = false;
        DEVICE_ID = deviceId();

        YDAnalytics.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        try {
            // The lookup is for the app's own package; if it throws, no build info is set and
            // startup goes on.
            ApiClient.getInstance().setBuildInfo(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        YDNavController.getInstance().init(this);
        // Called only to create the singleton; the returned instance is not kept.
        TaxonomyManager.getInstance();
        VisitManager.getsInstance().init(this);
        DraftController.init(this);
        YDWishSuggestionManager.getInstance().init();
        YDStartupManager.getInstance().init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Example: A starts (1), B starts (2), A stops (1), B stops (0), and the
                // background event is posted. If the flag is already down, nothing is posted.
                if (--mStartedActivities == 0 && sInForeground) {
                    sInForeground = false;
                    EventManager.getInstance().postEvent(new AppBackgroundedEvent());
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    private String deviceId() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        // Absent on first launch, or after the app's data was cleared. A random UUID is made and
        // stored; apply writes in the background, and the new id is returned at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }
}

/*
 * Keeps one server-side visit for the app session, started when the user logs in or browses
 * anonymously and only while ApiClient reports an authenticated client. The single instance
 * registers itself with the event bus on creation, so the @Subscribe handlers below run on login,
 * anonymous browsing, logout, background and foreground events. Going to the background saves a
 * timestamp in shared preferences and ends the stored visit. Coming back within the threshold
 * resumes that same visit. Each successful server call posts a matching event carrying the visit
 * uid, and on failure nothing is posted.
 */
package com.fenreria.fenreria.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.model.Visit;
import com.fenreria.fenreria.api.model.VisitResult;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.AnonBrowserEvent;
import com.fenreria.fenreria.utility.events.AppBackgroundedEvent;
import com.fenreria.fenreria.utility.events.AppForegroundedEvent;
import com.fenreria.fenreria.utility.events.LogoutRequestEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.utility.events.VisitEndedEvent;
import com.fenreria.fenreria.utility.events.VisitResumedEvent;
import com.fenreria.fenreria.utility.events.VisitStartedEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VisitManager {
    /**
     * Fifteen seconds in milliseconds: backgrounded at t and foregrounded at t + 10,000 gives
     * 10,000 <= 15,000 and resumes; at t + 20,000 it does not.
     */
    private static final long VISIT_THRESHOLD = 15 * 1000;
    private static final String PREFS_NAME = "FenreriaSettings";
    private static final String PREF_BACKGROUND_TIME = "Pref.Backgrounded";

    private static VisitManager sInstance;

    /**
     * Set only by a successful startVisit and never cleared; endVisit and resumeVisit do nothing
     * while it is still null.
     */
    private Visit mVisit;
    private Context mContext;


    /**
     * The outer check skips the lock once the instance exists; the inner check stops two racing
     * threads from each creating an instance, which would register two subscribers and handle
     * every event twice.
     */
    public static VisitManager getsInstance() {
        if (sInstance == null) {
            synchronized (VisitManager.class) {
                if (sInstance == null) {
                    sInstance = new VisitManager();
                }
            }
        }
        return sInstance;
    }

    private VisitManager() {
        // Registration here is what delivers bus events to the @Subscribe methods of this
        // instance.
        EventManager.getInstance().registerForUpdates(this);
    }

    public void init(Context context) {
        mContext = context;
    }

    public void trackVisit() {
        if (ApiClient.getInstance().isAuthenticated()) {
            // Analytics is recorded before the request, so it counts the attempt whether or not
            // the server starts a visit.
            YDAnalytics.getInstance().trackVisit(FenreriaApp.getAppContext());

            ApiClient.getInstance().startVisit(new Callback<VisitResult>() {
                @Override
                public void success(final VisitResult visitResult, final Response response) {
                    // A new visit replaces any earlier one, so later end and resume calls act on
                    // the newest visit.
                    mVisit = visitResult.getVisit();
                    EventManager.getInstance().postEvent(new VisitStartedEvent(mVisit.getUid()));
                }

                @Override
                public void failure(final RetrofitError error) {

                }
            });
        }
    }

    /**
     * mVisit is not cleared after ending, so the same visit can later be resumed. The event
     * carries the visit that was ended, even if mVisit has changed by the time the response
     * arrives.
     */
    public void endVisit() {
        if (mVisit != null) {
            final Visit visit = mVisit;
            ApiClient.getInstance().endVisit(visit, new Callback<VisitResult>() {
                @Override
                public void success(final VisitResult visitResult, final Response response) {
                    EventManager.getInstance().postEvent(new VisitEndedEvent(visit.getUid()));
                }

                @Override
                public void failure(final RetrofitError error) {

                }
            });
        }
    }

    public void resumeVisit() {
        if (mVisit != null) {
            // Copied to a local so the posted event names the visit that was sent, as endVisit
            // does.
            final Visit visit = mVisit;
            ApiClient.getInstance().resumeVisit(visit, new Callback<VisitResult>() {
                @Override
                public void success(final VisitResult visitResult, final Response response) {
                    EventManager.getInstance().postEvent(new VisitResumedEvent(visit.getUid()));
                }

                @Override
                public void failure(final RetrofitError error) {

                }
            });
        }
    }

    @Subscribe
    public void onUserLogin(final UserLoginEvent userLoginEvent) {
        trackVisit();
    }

    @Subscribe
    public void onAnonUser(final AnonBrowserEvent anonBrowserEvent) {
        trackVisit();
    }

    @Subscribe
    public void onUserLogout(final LogoutRequestEvent logoutRequestEvent) {
        endVisit();
    }

    @Subscribe
    public void onAppForegrounded(final AppForegroundedEvent appForegroundedEvent) {
        /*
        *  If we have a current visit, resume it when the app was only
        *  briefly in the background.
        * */
        if (mVisit != null) {
            long currentTime = System.currentTimeMillis();
            // With no stored time the default 0 makes the difference huge, so a first foreground
            // never resumes.
            long lastBg = getLastBackgroundedTime(FenreriaApp.getAppContext());
            if (currentTime - lastBg <= VISIT_THRESHOLD) {
                resumeVisit();
            }
        }
    }

    @Subscribe
    public void onAppBackgrounded(final AppBackgroundedEvent appBackgroundedEvent) {
        // The timestamp is written before ending the visit so the next foreground event can
        // measure how long the app was away; apply updates the in-memory preferences at once, so a
        // quick read sees the new value.
        setLastBackgroundedTime(FenreriaApp.getAppContext());
        endVisit();
    }

    private void setLastBackgroundedTime(final Context context) {
        // The file name and key must match getLastBackgroundedTime or the foreground check always
        // reads 0.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_BACKGROUND_TIME, System.currentTimeMillis());
        editor.apply();
    }

    private long getLastBackgroundedTime(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(PREF_BACKGROUND_TIME, 0);
    }

}

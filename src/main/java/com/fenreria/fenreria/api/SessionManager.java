/*
 * Holds the logged-in session in a lazily created singleton that subscribes itself to the event
 * bus when constructed. init runs once: it restores a Gson-serialized Session from a private file,
 * installs its V3 and V2 tokens on ApiClient and refreshes it with the server, or else requests an
 * anonymous token. Registration, login and refresh all end in openSession, which caches the
 * session, installs its tokens and posts login and credit events. A logout request or a failed
 * refresh goes through closeSession, which undoes these steps. Being logged in means only that a
 * Session is held.
 */
package com.fenreria.fenreria.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.RegistrationUser;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.Session;
import com.fenreria.fenreria.api.util.SessionController;
import com.fenreria.fenreria.api.util.SessionResult;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.LogoutRequestEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;
import com.fenreria.fenreria.utility.events.UserLogoutEvent;
import com.fenreria.fenreria.utility.events.UserUpdatedEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SessionManager {

    private SessionController mController;
    private Session mSession;
    private Context mContext;
    private static SessionManager mInstance;

    private static final String CACHED_SESSION_FILENAME = "sessionData";

    /**
     * Messages go through String.format, so a literal percent sign in msg must be written as "%%".
     */
    private static void Log(String msg, Object... args) {
        Log.d("SessionManager", String.format(msg, args));
    }

    public static SessionManager getInstance(){
        if(mInstance == null){
            mInstance = new SessionManager();
        }
        return mInstance;
    }

    /**
     * Subscriptions start as soon as getInstance is first called, even before init supplies a
     * context.
     */
    private SessionManager(){
        EventManager.getInstance().registerForUpdates(this);
    }


    public void init(Context context){
        // The null check makes init one-shot; later calls, even with another context, are ignored.
        if(mContext == null) {
            android.util.Log.i("SessionManager", "init");
            mContext = context;
            mSession = getCachedSession();
            if(mSession != null) {
                // Cached tokens are installed first, so API calls made before the refresh answers
                // carry them.
                ApiClient.getInstance().setAuthToken(mSession.getV3Token());
                ApiClient.getInstance().setV2AuthToken(mSession.getV2Token());
                refreshCurrentSession();
            }else{
                ApiClient.getInstance().getAnonAuthToken();
            }
        }
    }

    public boolean isUserLoggedIn(){
        android.util.Log.i("SessionManager", "isUserLoggedIn");
        return mSession != null;
    }

    /**
     * Anonymous means exactly not logged in; there is no separate anonymous session object.
     */
    public boolean isUserAnonymous() {
        android.util.Log.i("SessionManager", "isUserAnonymous");
        return !isUserLoggedIn();
    }

    public void registerUser(RegistrationUser user, AuthObject auth){
        ApiClient.getInstance().registerUser(user, auth, new Callback<SessionResult>() {
            @Override
            public void success(SessionResult sessionResult, Response response) {
                // A successful response with a null result changes nothing, because openSession
                // ignores null.
                openSession(sessionResult.getResult());
                android.util.Log.i("SessionManager", "registerUser success");
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
                android.util.Log.i("SessionManager", "registerUser failure");
            }
        });
    }

    public void logInUser(AuthObject auth) {
        ApiClient.getInstance().logInUser(auth, new Callback<SessionResult>() {
            @Override
            public void success(SessionResult sessionResult, Response response) {
                openSession(sessionResult.getResult());
                // Analytics uses mContext, which is only set once init has run.
                YDAnalytics.getInstance().screenLogin(mContext);
                android.util.Log.i("SessionManager", "logInUser success");
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
                android.util.Log.i("SessionManager", "logInUser failure");
            }
        });
    }

    public User getCurrentUser(){
        android.util.Log.i("SessionManager", "getCurrentUser");
        return mSession == null ? null : mSession.getUser();
    }

    public int getCurrentYRD(){
        android.util.Log.i("SessionManager", "getCurrentYRD");
        User user = getCurrentUser();
        // When no user is held the value falls back to 25.
        return user == null ? 25 : user.getYRD() ;
    }

    public String getV3SessionToken() {
        android.util.Log.i("SessionManager", "getV3SessionToken");
        // Returns an empty string rather than null when there is no session.
        return mSession == null ? "" : mSession.getV3Token();
    }

    public String getV2SessionToken() {
        android.util.Log.i("SessionManager", "getV2SessionToken");
        return mSession == null ? "" : mSession.getV2Token();
    }

    private void openSession(Session session){
        android.util.Log.i("SessionManager", "openSession");
        if(session != null) {
            // State is set, cached and given tokens before the events are posted, so subscribers,
            // including onUserLogin and onYRDUpdate here, see the new session.
            mSession = session;
            mController = (SessionController) BaseController.getControllerForModel(mSession);
            cacheCurrentSession();
            ApiClient.getInstance().setAuthToken(mSession.getV3Token());
            ApiClient.getInstance().setV2AuthToken(mSession.getV2Token());
            Date joinedAt = getCurrentUser().getCreatedAtDate();
            YDAnalytics.getInstance().setJoinedAtDate(joinedAt);
            EventManager.getInstance().postEvent(new UserLoginEvent(mSession.getUser()));
            // This class's own onYRDUpdate also receives this event and writes the value back onto
            // the same user.
            EventManager.getInstance().postEvent(new UserCreditUpdatedEvent(mSession.getUser().getYRD()));
        }
    }

    private void closeSession(){
        android.util.Log.i("SessionManager", "closeSession");
        // The guard makes closing idempotent; a second logout request does nothing.
        if(mSession != null) {
            mSession = null;
            clearCachedSession();
            ApiClient.getInstance().setAuthToken(null);
            ApiClient.getInstance().setV2AuthToken(null);
            // The old tokens are cleared before an anonymous token is requested.
            ApiClient.getInstance().getAnonAuthToken();
            EventManager.getInstance().postEvent(new UserLogoutEvent());
            YDAnalytics.getInstance().trackLogout(mContext);
            YDAnalytics.getInstance().clearJoinedAtDate();
        }
    }

    private void refreshCurrentSession(){
        android.util.Log.i("SessionManager", "refreshCurrentSession");
        if(mSession != null) {
            ApiClient.getInstance().refreshSession(mSession, new Callback<SessionResult>() {

                @Override
                public void success(SessionResult sessionResult, Response response) {
                    openSession(sessionResult.getResult());
                }

                @Override
                public void failure(RetrofitError error) {
                    // Any refresh failure logs the user out, which deletes the cached file and
                    // posts UserLogoutEvent.
                    closeSession();
                }
            });
        }
    }

    private Session getCachedSession() {
        android.util.Log.i("SessionManager", "getCachedSession");
        Session noSess = null;
        boolean found = false;

        // Scanning fileList first avoids opening a file that was never written.
        for(String fn : mContext.fileList()){
            if(CACHED_SESSION_FILENAME.equals(fn)) {
                found = true;
                break;
            }
        }

        if(!found){
            return noSess;
        }

        try {
            FileInputStream in = mContext.openFileInput(CACHED_SESSION_FILENAME);
            // available() is used as the file size, and the content is read with a single read
            // call.
            int size = in.available();
            byte[] buff = new byte[size];
            in.read(buff);
            in.close();
            String strObj = new String(buff, "UTF-8");
            Gson gson = new GsonBuilder().create();
            Log("Loading cached session!");
            return gson.fromJson(strObj, Session.class);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        Log("Error occurred while loading cached session!");
        return noSess;
    }

    private void cacheCurrentSession() {
        android.util.Log.i("SessionManager", "cacheCurrentSession");
        if(mSession != null) {
            try {
                // MODE_PRIVATE replaces any previous file contents on each write.
                FileOutputStream fos = mContext.openFileOutput(CACHED_SESSION_FILENAME, Context.MODE_PRIVATE);
                Gson gson = new GsonBuilder().create();
                fos.write(gson.toJson(mSession, Session.class).getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearCachedSession() {
        android.util.Log.i("SessionManager", "clearCachedSession");
        // A missing file is not an error here; deleteFile's result is ignored.
        mContext.deleteFile(CACHED_SESSION_FILENAME);
    }

    @Subscribe
    public void onLogoutRequest(LogoutRequestEvent event){
        android.util.Log.i("SessionManager", "onLogoutRequest");
        closeSession();
    }

    @Subscribe
    public void onUserLogin(UserLoginEvent event){
        android.util.Log.i("SessionManager", "onUserLogin");
        // Each login triggers a server refresh of the user model and re-identifies the user to
        // analytics.
        UserController controller = (UserController) BaseController.getControllerForModel(event.getUser());
        controller.updateModel();
        YDAnalytics.getInstance().identifyAnalytics(mContext);
    }

    @Subscribe
    public void onYRDUpdate(UserCreditUpdatedEvent event){
        android.util.Log.i("SessionManager", "onYRDUpdate");
        // Credit updates are dropped while no session is held.
        if(!isUserAnonymous()){
            User user = getCurrentUser();
            user.setYRD(event.getNewValue());
        }
    }

    @Subscribe
    public void onUserUpdated(UserUpdatedEvent event){
        android.util.Log.i("SessionManager", "onUserUpdated");
        TaxonomyManager.getInstance().loadJourney();
    }
}

/*
 * Refreshes a Session through ApiClient, posts the returned session as a SessionObtainedEvent, and
 * tells whether the held session has passed its expiry. Unlike InvoiceController, updateModel
 * makes no BaseController notifications, and a failure does nothing.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SessionObtainedEvent;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SessionController extends BaseController{
    private Session mSession;

    public SessionController(Session session) {
        mSession = session;
    }

    @Override
    public void updateModel() {
        ApiClient.getInstance().refreshSession(mSession, new Callback<SessionResult>() {
            @Override
            public void success(SessionResult sessionResult, Response response) {
                EventManager.getInstance().postEvent(new SessionObtainedEvent(sessionResult.getResult()));
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    public boolean isExpired() {
        Date today = new Date();
        Date expires = mSession.getExpiresAtDate();
        // Strictly after, so at the exact expiry millisecond the session still counts as valid.
        return today.after(expires);
    }
}

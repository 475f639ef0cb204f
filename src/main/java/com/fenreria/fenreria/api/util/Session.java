/*
 * Holds a session's ids, user, two tokens and an expiry time in seconds; toString renders the
 * whole object as JSON through Gson.
 */
package com.fenreria.fenreria.api.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenreria.fenreria.api.model.User;

import java.util.Date;

public class Session {
    private int id;
    private User user;
    private String token;
    private String authn_token;
    private int user_id;
    private long expires_at;

    public int getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getV2Token() {
        return token;
    }

    public String getV3Token() {
        return authn_token;
    }

    public Date getExpiresAtDate() {
        // expires_at is in seconds while Date takes milliseconds; the long literal 1000L keeps the
        // product in long arithmetic.
        return new Date(expires_at * 1000L);
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}

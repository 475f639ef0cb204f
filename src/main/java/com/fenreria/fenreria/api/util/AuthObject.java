package com.fenreria.fenreria.api.util;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials for logging in (the whole body) and registering (the "auth" object). Email sign-in
 * carries email and password; Facebook carries the access token and the Facebook user id. Unset
 * fields are null and Gson leaves them out.
 */
public class AuthObject {

    AuthService provider;
    String email;
    String password;
    @SerializedName("external_token")
    String externalToken;
    @SerializedName("external_identifier")
    String externalIdentifier;

    public AuthObject() {
    }

    public void setProvider(AuthService provider) {
        this.provider = provider;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setExternalToken(String externalToken) {
        this.externalToken = externalToken;
    }

    public void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }
}

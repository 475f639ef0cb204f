/*
 * Wraps a single token string, returned unchanged by getToken.
 */
package com.fenreria.fenreria.api.util;

public class AuthToken {

    String token;

    public String getToken() {
        return token;
    }

}

/*
 * Holds only the uid of a visit as read from a response.
 */
package com.fenreria.fenreria.api.model;

public class Visit {

    String uid;

    public String getUid() {
        return uid;
    }

}

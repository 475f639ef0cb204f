/*
 * Wraps one visit id string given at construction; getVisitUid hands it back unchanged.
 */
package com.fenreria.fenreria.utility.events;

public class VisitStartedEvent {

    private String mUid;

    public VisitStartedEvent(String uid) {
        mUid = uid;
    }

    public String getVisitUid() {
        return mUid;
    }
}

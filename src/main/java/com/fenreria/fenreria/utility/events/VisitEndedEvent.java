/*
 * Carries one visit id string from the constructor, which getVisitUid returns unchanged.
 */
package com.fenreria.fenreria.utility.events;

public class VisitEndedEvent {

    private String mUid;

    public VisitEndedEvent(String uid) {
        mUid = uid;
    }

    public String getVisitUid() {
        return mUid;
    }
}

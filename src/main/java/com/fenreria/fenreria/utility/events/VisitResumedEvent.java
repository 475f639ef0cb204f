/*
 * Holds a single visit id string, set once and read back through getVisitUid.
 */
package com.fenreria.fenreria.utility.events;

public class VisitResumedEvent {

    private String mUid;

    public VisitResumedEvent(String uid) {
        mUid = uid;
    }

    public String getVisitUid() {
        return mUid;
    }
}

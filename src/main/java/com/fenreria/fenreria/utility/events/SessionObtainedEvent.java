/*
 * Carries one Session, set only in the constructor, to receivers that read it back through
 * getSession.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.util.Session;

public class SessionObtainedEvent {

    private Session mSession;

    public SessionObtainedEvent(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }
}

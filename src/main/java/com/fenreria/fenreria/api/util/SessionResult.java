/*
 * Pairs a session with an optional data object; process runs that object's process only when it is
 * present.
 */
package com.fenreria.fenreria.api.util;

public class SessionResult {
    Session result;
    ApiDataObject data;

    public void process() {
        if (this.data != null) {
            this.data.process();
        }
    }

    public Session getResult() { return result; }
}

/*
 * Holds seen and skipped flags with an optional response text; setters take primitive booleans and
 * store them boxed, and getters unbox them back to primitives.
 */
package com.fenreria.fenreria.api.model;

public class FeedbackSeen {

    private Boolean seen;
    private String response;
    private Boolean isSkipped;

    public void setSeen(boolean inboundseen) {
        seen = inboundseen;
    }

    public void setSkipped(boolean inboundSkipped) {
        isSkipped = inboundSkipped;
    }

    public boolean getSeen() {
        return seen;
    }

    public boolean getSkipped() {
        return isSkipped;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}

/*
 * Lazily creates one shared instance holding a URL string, so every getInstance caller reads and
 * overwrites the same mUrl, and the last setUrl call wins.
 */
package com.fenreria.fenreria.utility.events;

public class ShowExperimentEvent {

    private static ShowExperimentEvent instance;

    String mUrl;

    public static ShowExperimentEvent getInstance() {
        if (instance == null) {
            instance = new ShowExperimentEvent();
        }
        return instance;
    }

    /**
     * Replaces the URL for every holder of the shared instance, not just this caller.
     */
    public void setUrl(String inboundurl) {
        mUrl = inboundurl;
    }

    public String getUrl() {
        return mUrl;
    }

}

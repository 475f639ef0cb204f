/*
 * Stamps the wall-clock time in milliseconds when constructed, marking when the app went to
 * background.
 */
package com.fenreria.fenreria.utility.events;

public class AppBackgroundedEvent {

    private long mTime;

    public AppBackgroundedEvent(){
        mTime = System.currentTimeMillis();
    }

    public long getBackgroundedTime() {
        return mTime;
    }
}

/*
 * Stamps the wall-clock time in milliseconds when constructed, marking when the app came to
 * foreground.
 */
package com.fenreria.fenreria.utility.events;

public class AppForegroundedEvent {

    private long mTime;

    public AppForegroundedEvent(){
        mTime = System.currentTimeMillis();
    }

    public long getForegroundedTime() {
        return mTime;
    }
}

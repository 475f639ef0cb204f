package com.fenreria.fenreria.utility.events;

/**
 * Fired when the background image processing task is done
 */
public class ImageProcessedEvent {

    private String mFilename;

    /**
     * Holds only the processed file name; no path or existence check is made.
     */
    public ImageProcessedEvent(String fileName){
        mFilename = fileName;
    }

    public String getProcessedFilename() {
        return mFilename;
    }
}

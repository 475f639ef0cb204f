package com.fenreria.fenreria.utility.events;

/**
 * Fired when the API call to upload a pic has completed
 * Includes the URL of the image that was processed by Cloudinary and can now be displayed to the user
 */
public class ImageUploadedEvent {

    String mUrl;

    /**
     * Stores the returned image URL string as given, with no validation or parsing.
     */
    public ImageUploadedEvent(String url) {
        mUrl = url;
    }

    public String getImageUrl() {
        return mUrl;
    }
}

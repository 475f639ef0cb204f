package com.fenreria.fenreria.api.model;

/**
 * The "imageUrls" object of the client settings. The app reads none of its keys, so it holds none.
 */
public class ImageUrls {

    /**
     * No args constructor for use in serialization
     *
     */
    public ImageUrls() {
    }
}

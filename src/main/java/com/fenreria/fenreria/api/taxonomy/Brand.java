/*
 * Holds a brand's name along with its background, icon and stream URLs as read from JSON.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.google.gson.annotations.SerializedName;

/**
 * Brand is an object for holding information about a brand
 */
public class Brand {

    @SerializedName("brand")
    String name;

    @SerializedName("backgroundUrl")
    String backgroundUrl;

    /**
     * The JSON key logoUrl fills iconUrl, and the key url fills streamUrl, so these annotations
     * must stay if the fields are renamed.
     */
    @SerializedName("logoUrl")
    String iconUrl;

    @SerializedName("url")
    String streamUrl;

    public String getName() {
        return name;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}

/*
 * Holds the version fields that Gson deserializes; current is read from the
 * android_min_app_version key.
 */
package com.fenreria.fenreria.controllers;

import com.google.gson.annotations.SerializedName;

public class YDVersion {
    @SerializedName("android_min_app_version")
    public String current;
    public String currentMessage;
    public String min;
    public String minMessage;
}

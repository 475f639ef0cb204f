/*
 * Stand-in for com.localytics.android.Localytics, the Localytics analytics SDK, which no open
 * registry serves. An analytics service: these calls do nothing here, so the app runs without
 * sending anything anywhere.
 */
package com.localytics.android;

import java.util.Map;

public class Localytics {

    public static void tagEvent(String eventName) {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
    }

    public static void setCustomDimension(int dimension, String value) {
    }
}

/*
 * Runs one reverse-geocoding lookup off the main thread and delivers the result through the event
 * bus instead of a callback. doInBackground stores the location it used, so onPostExecute on the
 * main thread can pair it with the label in the posted event. The label comes from the first
 * address's locality and admin area, with full state names shortened to postal codes.
 */
package com.fenreria.fenreria.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.fenreria.fenreria.utility.events.GeocodeLookupEvent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up a "City, ST" label for the first location with the platform Geocoder and posts it as a
 * GeocodeLookupEvent. A failed or empty lookup posts an empty label, so listeners stop waiting.
 */
public class ReverseGeocoderTask extends AsyncTask<Location, Void, String> {

    /**
     * US state and district names with their postal codes, for geocoders that give the full name.
     */
    private static final String[] STATES = {
            "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
            "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
            "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
            "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
            "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN",
            "Mississippi", "MS", "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV",
            "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM", "New York", "NY",
            "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR",
            "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD",
            "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
            "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};

    private Context mContext;
    private Location mLocation;

    public ReverseGeocoderTask(Context context) {
        // The application context keeps the task from holding an Activity for as long as the
        // lookup runs.
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Location... locations) {
        // Needs at least one location, and only the first is used.
        mLocation = locations[0];
        try {
            // Locale.US asks for English names so admin areas can match the table. At most one
            // result is requested.
            List<Address> results = new Geocoder(mContext, Locale.US).getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            if (results != null && !results.isEmpty()) {
                return getLabel(results.get(0));
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers a latitude or longitude out of range. Either failure
            // falls through to the empty label.
            Log.i("ReverseGeocoderTask", "Lookup failed: " + e.getMessage());
        }
        return "";
    }

    @Override
    protected void onPostExecute(String label) {
        EventManager.getInstance().postEvent(new GeocodeLookupEvent(mLocation, label));
    }

    private static String getLabel(Address address) {
        String city = address.getLocality();
        String state = address.getAdminArea();
        // Names sit at even indices with their codes right after, so the loop steps by two and
        // compares only names. "Texas" becomes "TX", while an area already given as "TX" stays as
        // it is.
        for (int i = 0; state != null && i < STATES.length; i += 2) {
            if (STATES[i].equalsIgnoreCase(state)) {
                state = STATES[i + 1];
                break;
            }
        }
        // Austin and Texas give "Austin, TX". With no city the label is "TX", with no state it is
        // "Austin", and with neither it is empty.
        if (city == null) {
            return state == null ? "" : state;
        }
        return state == null ? city : city + ", " + state;
    }
}

package com.fenreria.fenreria.utility.events;

import android.location.Location;

/**
 * Fired when Android API receives an address based on lat/long or a lat/long based on an address
 */

public class GeocodeLookupEvent {

    Location mLoc;
    String mResult;

    /**
     * Both values are stored as given; either may be null if the lookup found nothing.
     */
    public GeocodeLookupEvent(Location target, String result){
        mLoc = target;
        mResult = result;
    }

    public Location getTargetLocation(){
        return mLoc;
    }

    public String getResult(){
        return mResult;
    }
}

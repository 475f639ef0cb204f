package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.util.FilterableStream;

/**
 * Fired when the user makes a wish
 */

public class MakeStreamWishEvent {

    private FilterableStream mStream;

    /**
     * Carries the stream the wish is made for, stored as given.
     */
    public MakeStreamWishEvent(FilterableStream stream) {
        mStream = stream;
    }

    public FilterableStream getStream(){
        return mStream;
    }
}

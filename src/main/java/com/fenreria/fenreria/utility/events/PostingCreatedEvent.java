package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when the posting creation task is complete
 */
public class PostingCreatedEvent {

    private Posting mPosting;

    /**
     * Carries the posting returned by the creation task, stored as given.
     */
    public PostingCreatedEvent(Posting post) {
        mPosting = post;
    }

    public Posting getPosting() {
        return mPosting;
    }
}

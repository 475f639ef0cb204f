package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when the posting deletion task is complete
 */
public class PostingDeletedEvent {
    private Posting mPosting;

    /**
     * Carries the deleted posting reference so subscribers can remove it.
     */
    public PostingDeletedEvent(Posting posting) {
        mPosting = posting;
    }

    public Posting getPosting() {
        return mPosting;
    }
}

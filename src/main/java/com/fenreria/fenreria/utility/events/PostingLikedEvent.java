package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when a user likes a posting.
 */
public class PostingLikedEvent {

    private Posting mPost;

    /**
     * Stores the liked posting reference as given; null is not rejected.
     */
    public PostingLikedEvent(Posting post) {
        mPost = post;
    }

    public Posting getPosting() {
        return mPost;
    }
}

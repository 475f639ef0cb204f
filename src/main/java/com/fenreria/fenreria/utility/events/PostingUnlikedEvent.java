package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when a user unlikes a posting.
 */
public class PostingUnlikedEvent {

    private Posting mPost;

    /**
     * Stores the unliked posting reference as given; null is not rejected.
     */
    public PostingUnlikedEvent(Posting post) {
        mPost = post;
    }

    public Posting getPost() {
        return mPost;
    }
}

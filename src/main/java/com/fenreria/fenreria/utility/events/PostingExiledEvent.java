package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when a posting is exiled.
 */
public class PostingExiledEvent {

    Posting mPost;

    /**
     * Stores the exiled posting reference as given; null is not rejected.
     */
    public PostingExiledEvent(Posting post) {
        mPost = post;
    }

    public Posting getPost() {
        return mPost;
    }
}

package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when a posting is pulled.
 */
public class PostingPulledEvent {

    Posting mPost;

    /**
     * Stores the pulled posting reference as given; null is not rejected.
     */
    public PostingPulledEvent(Posting post) {
        mPost = post;
    }

    public Posting getPost() {
        return mPost;
    }
}

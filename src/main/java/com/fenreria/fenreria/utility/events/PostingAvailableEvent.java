/*
 * Carries a single Posting that has become available, stored and returned as is by getPost.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when a posting becomes available
 */
public class PostingAvailableEvent {

    private Posting mPost;

    public PostingAvailableEvent(Posting post) {
        mPost = post;
    }

    public Posting getPost() {
        return mPost;
    }
}

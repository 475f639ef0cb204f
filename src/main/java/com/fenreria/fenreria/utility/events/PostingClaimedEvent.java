package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when the user claims a posting.
 */
public class PostingClaimedEvent {

    /**
     * No getter exists, so the posting is reachable only from this package.
     */
    Posting mPost;

    public PostingClaimedEvent(Posting posting) {
        mPost = posting;
    }
}

/*
 * Carries the edited posting together with the fromInUse flag passed by the caller, both returned
 * unchanged by the getters.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.Posting;

/**
 * Fired when the posting edit task is complete
 */
public class PostingEditedEvent {

    Posting mPost;
    boolean mFromInUse;

    public PostingEditedEvent(Posting post, boolean fromInUse) {
        mPost = post;
        mFromInUse = fromInUse;
    }

    public Posting getPost() {
        return mPost;
    }

    public boolean getFromInUse(){
        return mFromInUse;
    }
}

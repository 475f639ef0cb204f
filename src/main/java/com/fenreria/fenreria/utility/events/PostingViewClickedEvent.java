/*
 * Carries the uid of the clicked posting and whether the click came from the liked page; the only
 * constructor always sets the flag.
 */
package com.fenreria.fenreria.utility.events;

/**
 * Fired when a posting view is clicked.
 */
public class PostingViewClickedEvent {

    String mUid;
    boolean mFromLikedPage = false;

    public PostingViewClickedEvent(String uid, boolean isFromLiked) {
        mUid = uid;
        mFromLikedPage = isFromLiked;
    }

    public String getClickedPostingUid() {
        return mUid;
    }

    public boolean getFromLiked() {
        return mFromLikedPage;
    }

}

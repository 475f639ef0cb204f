package com.fenreria.fenreria.utility.events;

/**
 * Fired when one of the related bundled postings are clicked.
 */
public class BundledPostingClickedEvent {
    String mUid;

    /**
     * Holds only the posting uid; subscribers look up the posting themselves.
     */
    public BundledPostingClickedEvent(String uid) {
        mUid = uid;
    }

    public String getClickedPostingUid() {
        return mUid;
    }
}

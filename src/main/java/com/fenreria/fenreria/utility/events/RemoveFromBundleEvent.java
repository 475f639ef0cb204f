package com.fenreria.fenreria.utility.events;

/**
 * Fired when the user clicks to remove a posting from the current bundle.
 */
public class RemoveFromBundleEvent {

    String mUid;

    /**
     * Holds only the uid of the posting to remove from the bundle.
     */
    public RemoveFromBundleEvent(String uid) {
        mUid = uid;
    }

    public String getRemovedPostingUid() {
        return mUid;
    }
}

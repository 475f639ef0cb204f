/*
 * Response body for one stream page. process copies it into its owning Stream: the uid of each
 * posting that is Available, InUse or InTransit, any experiment flags, and an optional search
 * wish.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.PostingState;
import com.fenreria.fenreria.api.model.WishData;

import java.util.List;
import java.util.Map;

public class StreamResult {

    List<Posting> merchandise;
    Map<String, Boolean> experiments;
    @SuppressWarnings("FieldCanBeLocal")
    WishData searchWish;

    public void process(Stream owner) {
        // merchandise must be non-null, since the for-each throws NullPointerException on null.
        for (Posting p : merchandise) {
            PostingState state = p.getState();
            if (PostingState.Available.equals(state)
                    || PostingState.InUse.equals(state)
                    || PostingState.InTransit.equals(state)) {
                owner.mResults.add(p.getUid());
            }
        }
        if (experiments != null) {
            owner.setExperimentData(experiments);
        }
        // Only a truly empty page ends the stream. A page whose postings are all filtered out adds
        // nothing but leaves paging open.
        if (merchandise.size() == 0) {
            owner.setNoResultsReturned();
        }
        if (searchWish != null) {
            owner.setWishData(searchWish);
        }
    }

}

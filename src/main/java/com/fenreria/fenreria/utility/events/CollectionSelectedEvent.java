/*
 * Carries the Collection the user selected, stored and returned as the same reference.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.taxonomy.Collection;

public class CollectionSelectedEvent {

    private Collection mColl;

    public CollectionSelectedEvent(Collection coll) {
        mColl = coll;
    }

    public Collection getSelectedCollection() {
        return mColl;
    }
}

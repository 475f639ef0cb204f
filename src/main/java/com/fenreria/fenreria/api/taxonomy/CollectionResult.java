/*
 * Replaces the collections held by the taxonomy manager with the ones in this result and announces
 * the change.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.CollectionsUpdatedEvent;

import java.util.List;

public class CollectionResult {

    public List<Collection> taxonomy;

    public void process() {
        // Clearing first makes this a full replace, not a merge; the update event is posted only
        // after every collection is added.
        TaxonomyManager.getInstance().clearCollections();

        for (Collection coll : taxonomy) {
          TaxonomyManager.getInstance().addCollection(coll);
        }

        EventManager.getInstance().postEvent(new CollectionsUpdatedEvent());
    }
}

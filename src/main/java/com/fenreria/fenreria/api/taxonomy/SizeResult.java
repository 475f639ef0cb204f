package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SizesUpdatedEvent;

import java.util.List;

/**
 * This is a result class for handling size taxonomy data. It passes each set of size options
 * to the taxonomy manager
 */
public class SizeResult {
    List<SizeOptions> taxonomy;

    public void process() {
        // Size data is added without clearing. One event follows after all sets are passed on.
        for(SizeOptions sizeOptions: taxonomy) {
            TaxonomyManager.getInstance().addSizeData(sizeOptions);
        }

        EventManager.getInstance().postEvent(new SizesUpdatedEvent());
    }
}

package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.TaxonomyManager;

import java.util.List;
import java.util.Map;

/**
 * Simple class for processing a list of taxonomy brand info
 */
public class BrandResult {
    Map<String, List<String>> taxonomy;

    public void process() {
        // Passes each tag's brand list on. Nothing is cleared first, unlike the other taxonomy
        // results.
        for (String tag : taxonomy.keySet()) {
            TaxonomyManager.getInstance().addBrandData(tag, taxonomy.get(tag));
        }
    }
}

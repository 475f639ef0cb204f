/*
 * Holds the size lists and size aliases for one tag, each keyed by size type, as read from a
 * response.
 */
package com.fenreria.fenreria.api.taxonomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SizeOptions {
    Map<String, List<String>> sizes;
    Map<String, Map<String, String>> sizeAliases;

    String tag;

    public String getTag() {
        return tag;
    }

    /**
     * Copies each list into a new map so callers cannot change the stored lists; it iterates sizes
     * directly, so a null sizes map throws.
     */
    public Map<String, List<String>> getSizes() {
        Map<String, List<String>> results = new HashMap<>();

        for (String key : sizes.keySet()) {
            List<String> keySizes = new ArrayList<>();

            keySizes.addAll(sizes.get(key));

            results.put(key, keySizes);
        }
        return results;
    }

    /**
     * Unlike getSizes, this returns the stored list itself, or null for an unknown type.
     */
    public List<String> getSizesForType(String type) {
        return sizes.get(type);
    }

    public Map<String, String> getAliasesForType(String type) {
        // Falls back to an empty map both when there is no alias table at all and when the type
        // has no entry.
        Map<String, String> map = (sizeAliases == null) ? new HashMap<String, String>() : sizeAliases.get(type);

        return map == null ? new HashMap<String, String>() : map;
    }
}

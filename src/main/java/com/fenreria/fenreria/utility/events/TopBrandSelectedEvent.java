/*
 * Carries one Brand, set in the constructor, that receivers read back through getSelectedBrand.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.taxonomy.Brand;

public class TopBrandSelectedEvent {

    private Brand mBrand;

    public TopBrandSelectedEvent(Brand brand) {
        mBrand = brand;
    }

    public Brand getSelectedBrand() { return mBrand; }
}

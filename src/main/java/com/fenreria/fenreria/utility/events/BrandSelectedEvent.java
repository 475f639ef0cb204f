/*
 * Carries the brand name the user picked, returned unchanged by getSelectedBrand.
 */
package com.fenreria.fenreria.utility.events;

public class BrandSelectedEvent {
    String mBrand;

    public BrandSelectedEvent(String brand) {
        mBrand = brand;
    }

    public String getSelectedBrand() {
        return mBrand;
    }
}

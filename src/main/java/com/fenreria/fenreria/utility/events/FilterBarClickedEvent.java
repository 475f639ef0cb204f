/*
 * Marks which filter the user tapped on the filter bar, built through one of three factory
 * methods.
 */
package com.fenreria.fenreria.utility.events;

/**
 * Fired when the filter bar is clicked.
 */
public class FilterBarClickedEvent {

    /**
     * Each factory sets exactly one of these flags; an event made with the plain constructor has
     * all three false.
     */
    private boolean mFilterCategory;
    private boolean mFilterBrand;
    private boolean mFilterSize;

    /**
     * Example: forCategory() gives isForCategory true while isForBrand and isForSize stay false.
     */
    public static FilterBarClickedEvent forCategory(){
        FilterBarClickedEvent evt = new FilterBarClickedEvent();
        evt.mFilterCategory = true;
        return evt;
    }

    public static FilterBarClickedEvent forBrand(){
        FilterBarClickedEvent evt = new FilterBarClickedEvent();
        evt.mFilterBrand = true;
        return evt;
    }

    public static FilterBarClickedEvent forSize(){
        FilterBarClickedEvent evt = new FilterBarClickedEvent();
        evt.mFilterSize = true;
        return evt;
    }

    public boolean isForCategory(){
        return mFilterCategory;
    }

    public boolean isForBrand(){
        return mFilterBrand;
    }

    public boolean isForSize(){
        return mFilterSize;
    }

}

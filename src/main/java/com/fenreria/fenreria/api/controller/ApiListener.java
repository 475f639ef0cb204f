package com.fenreria.fenreria.api.controller;

/**
 * Callbacks a controller sends to its listeners before and after it updates its model's data.
 */
public interface ApiListener {

    /**
     * Called when the object starts to get updated data
     */
    public abstract void onUpdateStarted();

    /**
     * Called when the object finished its data update operation
     */
    public abstract void onUpdateComplete();

}

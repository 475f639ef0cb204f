/*
 * Records a WishAttribute together with an on/off flag, both set once in the constructor and kept
 * private.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.model.WishAttribute;

public class WishAttributeToggledEvent {

    private WishAttribute mAttr;
    private boolean mEnabled;

    public WishAttributeToggledEvent(WishAttribute attr, boolean isEnabled) {
        mAttr = attr;
        mEnabled = isEnabled;
    }
}

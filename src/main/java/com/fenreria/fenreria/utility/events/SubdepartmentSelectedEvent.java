/*
 * Carries one Store object, set in the constructor, that receivers read back through
 * getSelectedSubdepartment.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.taxonomy.Store;

public class SubdepartmentSelectedEvent {

    private Store mSub;

    public SubdepartmentSelectedEvent(Store subdepartment) {
        mSub = subdepartment;
    }

    public Store getSelectedSubdepartment() {
        return mSub;
    }
}

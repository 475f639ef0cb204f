/*
 * Carries the selected department, held as a Store and returned as given by getSelectedDepartment.
 */
package com.fenreria.fenreria.utility.events;

import com.fenreria.fenreria.api.taxonomy.Store;

public class DepartmentSelectedEvent {

    private Store mDepartment;

    public DepartmentSelectedEvent(Store dept) {
        mDepartment = dept;
    }

    public Store getSelectedDepartment() {
        return mDepartment;
    }
}

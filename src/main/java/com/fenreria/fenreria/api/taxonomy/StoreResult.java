/*
 * Rebuilds the store taxonomy: clears it, adds each department followed by its subdepartments,
 * then posts one update event.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.StoreUpdatedEvent;

import java.util.List;

public class StoreResult {

    List<StoreResultObject> taxonomy;

    public void process() {
        TaxonomyManager.getInstance().clearStore();

        for (StoreResultObject obj : taxonomy) {
            Store department = obj.details;
            TaxonomyManager.getInstance().addDepartment(department);

            // Each subdepartment is attached to the department added just before; a null
            // subdepartments list makes this loop throw.
            for (Store subdepartment : obj.subdepartments) {
                TaxonomyManager.getInstance().addSubdepartment(department, subdepartment);
            }
        }

        EventManager.getInstance().postEvent(new StoreUpdatedEvent());
    }

  /**
   * Mirrors one JSON entry: a department's own details plus its child departments.
   */
  protected class StoreResultObject {
    Store                    details;
    List<Store>              subdepartments;
  }
}

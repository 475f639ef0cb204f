/*
 * Replaces the top brands held by the taxonomy manager with this result's list, then posts a
 * loaded event.
 */
package com.fenreria.fenreria.api.taxonomy;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.TopBrandsLoadedEvent;

import java.util.List;

public class TopBrandsResult {

  List<Brand> taxonomy;

  public void process() {
    // Clearing first keeps brands from an earlier load out of the new list.
    TaxonomyManager.getInstance().clearTopBrands();

    for (Brand brand : taxonomy) {
      TaxonomyManager.getInstance().addTopBrand(brand);
    }

    EventManager.getInstance().postEvent(new TopBrandsLoadedEvent());
  }
}

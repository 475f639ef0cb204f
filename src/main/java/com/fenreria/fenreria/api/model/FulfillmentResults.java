/*
 * Wraps a fulfillments list; getResults returns that list itself, uncopied.
 */
package com.fenreria.fenreria.api.model;

import java.util.List;

public class FulfillmentResults {

  List<Fulfillment> fulfillments;

  public List<Fulfillment> getResults() {
    return fulfillments;
  }

}

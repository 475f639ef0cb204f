/*
 * Result type whose process method has an empty body.
 */
package com.fenreria.fenreria.api.model;

public class FulfillmentUpdateResult {

  public void process() {
  }

}

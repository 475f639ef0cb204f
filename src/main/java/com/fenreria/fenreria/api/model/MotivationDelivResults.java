/*
 * Result type whose process method has an empty body.
 */
package com.fenreria.fenreria.api.model;

public class MotivationDelivResults {
  public void process() {
  }

}

/*
 * Pairs a giver with an optional claimer; hasClaimer tells whether one is set.
 */
package com.fenreria.fenreria.api.model;

public class Ownership {

  User giver, claimer;

  public User getGiver() {
    return giver;
  }

  public User getClaimer() {
    return claimer;
  }

  public boolean hasClaimer() {
    return claimer != null; // false if null, else true
  }

}

/*
 * Holds one Motivation, read through getMotivation.
 */
package com.fenreria.fenreria.api.model;

public class MotivationCreationResults {

  Motivation motivation;
  
  public MotivationCreationResults() {
  }

  public Motivation getMotivation() {
    return motivation;
  }

}

/*
 * Serializable holder of one motivation uid, with no accessors.
 */
package com.fenreria.fenreria.api.model;

import java.io.Serializable;

public class MotivationSeen implements Serializable {
  private String motivation_uid;

}
